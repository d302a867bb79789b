// Stand-in for the Mapbox Maps Compose extension v11 (not served here). The MapboxMap composable
// shows a plain MapView (which draws nothing) in a Box with the modifier, hands it to the viewport
// and map state, applies the style, follows the map's camera for its view annotations, and runs its
// content and map effects.
package com.mapbox.maps.extension.compose

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.DisposableEffectScope
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.compositionLocalOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.viewinterop.AndroidView
import com.mapbox.maps.CameraChanged
import com.mapbox.maps.MapIdle
import com.mapbox.maps.MapInitOptions
import com.mapbox.maps.MapView
import com.mapbox.maps.MapboxMap
import com.mapbox.maps.Style
import com.mapbox.maps.extension.compose.animation.viewport.MapViewportState
import com.mapbox.maps.extension.compose.ornaments.compass.MapCompassScope
import com.mapbox.maps.extension.compose.ornaments.scalebar.MapScaleBarScope
import com.mapbox.maps.plugin.gestures.OnMapClickListener
import com.mapbox.maps.plugin.gestures.OnMapLongClickListener
import com.mapbox.maps.plugin.gestures.gestures
import com.mapbox.maps.plugin.gestures.generated.GesturesSettings
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.channels.awaitClose
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.callbackFlow
import kotlinx.coroutines.flow.filterNotNull
import kotlinx.coroutines.flow.flatMapLatest

@DslMarker
annotation class MapboxMapComposable

class ComposeMapInitOptions(
    val pixelRatio: Float,
    val textureView: Boolean = false,
    val mapName: String = "",
)

/** The map the composables inside MapboxMap work on, the style currently loaded in it and its camera. */
internal class MapHolder(val mapView: MapView) {
    var style by mutableStateOf<Style?>(null)
    var camera by mutableStateOf(mapView.mapboxMap.cameraState)
}

internal val LocalMapHolder = compositionLocalOf<MapHolder?> { null }

class MapboxMapScope internal constructor()

class RenderFrameFinished(val timestamp: Long)

class MapState {
    private val map = MutableStateFlow<MapboxMap?>(null)
    private var mapView: MapView? = null

    var gesturesSettings: GesturesSettings = GesturesSettings.Builder().build()
        set(value) {
            field = value
            mapView?.gestures?.updateSettings { applyFrom(value) }
        }

    internal fun attach(view: MapView?) {
        mapView = view
        view?.gestures?.updateSettings { applyFrom(gesturesSettings) }
        map.value = view?.mapboxMap
    }

    /**
     * Only these seven settings reach the view, while the SDK applies the whole GesturesSettings.
     */
    private fun GesturesSettings.Builder.applyFrom(settings: GesturesSettings) {
        setScrollEnabled(settings.scrollEnabled).setRotateEnabled(settings.rotateEnabled)
            .setPinchToZoomEnabled(settings.pinchToZoomEnabled).setPitchEnabled(settings.pitchEnabled)
            .setDoubleTapToZoomInEnabled(settings.doubleTapToZoomInEnabled)
            .setDoubleTouchToZoomOutEnabled(settings.doubleTouchToZoomOutEnabled)
            .setQuickZoomEnabled(settings.quickZoomEnabled)
    }

    @OptIn(kotlinx.coroutines.ExperimentalCoroutinesApi::class)
    val cameraChangedEvents: Flow<CameraChanged> = map.filterNotNull().flatMapLatest { m ->
        callbackFlow { val c = m.subscribeCameraChanged { trySend(it) }; awaitClose { c.cancel() } }
    }

    @OptIn(kotlinx.coroutines.ExperimentalCoroutinesApi::class)
    val mapIdleEvents: Flow<MapIdle> = map.filterNotNull().flatMapLatest { m ->
        callbackFlow { val c = m.subscribeMapIdle { trySend(it) }; awaitClose { c.cancel() } }
    }

    /** Nothing is drawn: a frame counts as finished each time the map goes idle. */
    @OptIn(kotlinx.coroutines.ExperimentalCoroutinesApi::class)
    val renderFrameFinishedEvents: Flow<RenderFrameFinished> = map.filterNotNull().flatMapLatest { m ->
        callbackFlow { val c = m.subscribeMapIdle { trySend(RenderFrameFinished(it.timestamp)) }; awaitClose { c.cancel() } }
    }
}

@Composable
fun rememberMapState(init: MapState.() -> Unit = {}): MapState = remember { MapState().apply(init) }

@Composable
fun MapboxMap(
    modifier: Modifier = Modifier,
    composeMapInitOptions: ComposeMapInitOptions? = null,
    compass: (@Composable MapCompassScope.() -> Unit)? = null,
    scaleBar: (@Composable MapScaleBarScope.() -> Unit)? = null,
    mapViewportState: MapViewportState = remember { MapViewportState() },
    mapState: MapState = rememberMapState(),
    onMapClickListener: OnMapClickListener? = null,
    onMapLongClickListener: OnMapLongClickListener? = null,
    style: @Composable () -> Unit = {},
    content: (@Composable MapboxMapScope.() -> Unit)? = null,
) {
    val context = LocalContext.current
    val holder = remember {
        // The pixelRatio of composeMapInitOptions is ignored, since the view uses the screen
        // density. No style URI is given, so no style loads until the style content loads one,
        // while the SDK's composable loads the Standard style by default.
        MapHolder(MapView(context, MapInitOptions(context, textureView = composeMapInitOptions?.textureView ?: false, styleUri = null, mapName = composeMapInitOptions?.mapName ?: "")))
    }
    val mapView = holder.mapView
    DisposableEffect(mapView, mapViewportState, mapState) {
        mapViewportState.attach(mapView.mapboxMap)
        mapState.attach(mapView)
        val styleLoaded = mapView.mapboxMap.subscribeStyleLoaded { holder.style = mapView.mapboxMap.style }
        holder.camera = mapView.mapboxMap.cameraState
        val cameraChanged = mapView.mapboxMap.subscribeCameraChanged { holder.camera = it.cameraState }
        onDispose {
            styleLoaded.cancel()
            cameraChanged.cancel()
            mapViewportState.attach(null)
            mapState.attach(null)
        }
    }
    DisposableEffect(mapView, onMapClickListener, onMapLongClickListener) {
        onMapClickListener?.let(mapView.gestures::addOnMapClickListener)
        onMapLongClickListener?.let(mapView.gestures::addOnMapLongClickListener)
        onDispose {
            onMapClickListener?.let(mapView.gestures::removeOnMapClickListener)
            onMapLongClickListener?.let(mapView.gestures::removeOnMapLongClickListener)
        }
    }
    // The compass and scaleBar content is never shown here, unlike the SDK, which draws them as
    // ornaments over the map.
    Box(modifier) {
        AndroidView(factory = { mapView }, modifier = Modifier.fillMaxSize())
        CompositionLocalProvider(LocalMapHolder provides holder) {
            style()
            content?.invoke(remember { MapboxMapScope() })
        }
    }
}

@Composable
fun MapEffect(vararg keys: Any?, block: suspend CoroutineScope.(MapView) -> Unit) {
    val mapView = LocalMapHolder.current?.mapView ?: return
    LaunchedEffect(mapView, *keys) { block(mapView) }
}

@Composable
fun DisposableMapEffect(vararg keys: Any?, block: DisposableEffectScope.(MapView) -> DisposableEffectResult) {
    val mapView = LocalMapHolder.current?.mapView ?: return
    DisposableEffect(mapView, *keys) { block(mapView) }
}
