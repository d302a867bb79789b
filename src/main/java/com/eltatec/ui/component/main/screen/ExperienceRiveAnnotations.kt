/*
 * Places one Rive animation as a Mapbox view annotation on each supported sector frame and keeps
 * it sized to the map zoom and turned to the camera bearing. ExperienceRiveAnnotations filters the
 * frames, has the loader fetch each animation's bytes, and tracks the camera state. It works out
 * pixel sizes and, once the bytes arrive, composes RiveNpc inside an annotation pinned to the
 * sector centre. RiveNpc hosts the Rive view and uses syncRiveInputs to push boolean inputs on
 * every update. geoShapeNpcAlign reads the shared camera state at draw time for the rotation.
 */
package com.eltatec.ui.component.main.screen

import androidx.compose.foundation.layout.size
import com.dalbenex.eltatec.data.model.websocket.GeoGameShape
import com.mapbox.maps.CameraState
import androidx.compose.ui.graphics.TransformOrigin
import androidx.compose.ui.graphics.GraphicsLayerScope
import androidx.compose.runtime.State
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.SideEffect
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.viewinterop.AndroidView
import app.rive.runtime.kotlin.RiveAnimationView
import app.rive.runtime.kotlin.core.ViewModelInstance
import com.mapbox.maps.MapView
import com.mapbox.maps.ViewAnnotationAnchor
import com.mapbox.maps.ViewAnnotationAnchorConfig
import com.mapbox.maps.ViewAnnotationOptions
import com.mapbox.maps.viewannotation.geometry
import com.dalbenex.eltatec.data.model.websocket.GeoGameRiveAsset
import java.util.concurrent.CancellationException
import kotlin.math.cos
import kotlin.math.pow

@Composable
internal fun ExperienceRiveAnnotations(
    frames: List<ExperienceMapPresentation.Frame>,
    view: MapView?,
    onReady: (String, Boolean) -> Unit,
) {
    val scope = rememberCoroutineScope()
    // A single loader is kept for this composition, so its per-URL loads are shared by all frames
    // with the same asset.
    val riveLoader = remember { ExperienceRiveLoader(scope) }
    // When the composable leaves, each pending load held by the loader is cancelled and the map is
    // emptied, so no later results arrive.
    DisposableEffect(riveLoader) {
        onDispose {
            riveLoader.deferredByUrl.values.forEach { it.cancel() }
            riveLoader.deferredByUrl.clear()
        }
    }
    // Recreated when the map view changes, and seeded with the current camera so the first pass
    // already has a zoom.
    val mapReadyState = remember(view) { mutableStateOf(view?.mapboxMap?.cameraState) }
    DisposableEffect(view) {
        // Keep the camera state current so annotation sizes follow the zoom.
        val cancelable = view?.mapboxMap?.subscribeCameraChanged {
            mapReadyState.value = it.cameraState
        }
        onDispose { cancelable?.cancel() }
    }
    val density = LocalDensity.current
    // toSet drops duplicate URLs when several frames share one asset; the same checks as the main
    // loop decide which URLs qualify.
    val riveUrlsToWarm = frames.mapNotNull { frame ->
        val asset = frame.obj.assets?.rive2d
        if (frame.obj.assets?.type != "rive2d" || asset == null || !asset.isSupported()) {
            null
        } else {
            asset.url
        }
    }.toSet()
    // Runs after each committed composition, so warming starts without blocking the composition
    // itself.
    SideEffect {
        riveUrlsToWarm.forEach(riveLoader::warm)
    }
    frames.forEach { frame ->
        val obj = frame.obj
        val geoShape = obj.shape
        val asset = obj.assets?.rive2d
        // Only rive2d sectors with a supported asset get an annotation; every other frame is
        // skipped.
        if (obj.assets?.type != "rive2d" || geoShape == null || geoShape.type != "sector" || asset == null || !asset.isSupported()) {
            return@forEach
        }
        val center = ExperienceMapSupport.toCenterPoint(geoShape) ?: return@forEach
        val networkViewportWidth = geoShape.radius * frame.scale
        val centerLatitude = center.latitude()
        // With no camera state yet, zoom 0 is used, which gives the widest meters-per-pixel.
        val zoom = mapReadyState.value?.zoom ?: 0.0
        // Artboard size in pixels, scaled so its outer arc matches the sector radius at the current zoom.
        val viewportSize = if (!asset.isSupported() || !networkViewportWidth.isFinite() || networkViewportWidth <= 0.0 ||
            !centerLatitude.isFinite() || !zoom.isFinite()
        ) {
            null
        } else {
            // Equatorial circumference in meters over 512-pixel world tiles.
            val metersPerPixelAtZoom = cos(Math.toRadians(centerLatitude)) * 4.007501668557849E7 / (2.0.pow(zoom) * 512)
            // Example: a radius of 30 m at scale 1 with outerArcRadius 128 gives 30 / 128 / 1.194
            // ≈ 0.196, so a 256-wide artboard becomes about 50 px wide.
            val innerDiameterMapPx = networkViewportWidth / asset.outerArcRadius / metersPerPixelAtZoom
            val viewportWidthPx = asset.artboardWidth.takeIf { it > 0.0 } ?: 256.0
            val viewportHeightPx = asset.artboardHeight.takeIf { it > 0.0 } ?: viewportWidthPx
            viewportWidthPx * innerDiameterMapPx to viewportHeightPx * innerDiameterMapPx
        }?.takeIf { (width, height) ->
            width.isFinite() && width > 0.0 && height.isFinite() && height > 0.0
        } ?: return@forEach
        val widthPx = viewportSize.first
        val heightPx = viewportSize.second
        // Keys the state below to this object and asset, so a new asset starts with empty bytes
        // and a fresh load.
        key(obj.id, asset) {
            val riveAnimationBytes = remember { mutableStateOf<ByteArray?>(null) }
            // The effects call the newest onReady without restarting when the caller passes a new
            // lambda.
            val latestOnReady = rememberUpdatedState(onReady)
            LaunchedEffect(asset) {
                try {
                    riveAnimationBytes.value = riveLoader.loadBytes(asset.url)
                } catch (c: CancellationException) {
                    throw c
                } catch (_: Exception) {
                    latestOnReady.value(obj.id, false)
                }
            }
            // Reports not ready when this entry leaves composition or its id or asset changes.
            DisposableEffect(obj.id, asset) {
                onDispose {
                    latestOnReady.value(obj.id, false)
                }
            }
            // No return out of key's lambda: the compiler writes it as a method named "<anonymous>", which the JVM refuses.
            val animationBytes = riveAnimationBytes.value
            val annotationOptions = ViewAnnotationOptions.Builder()
                .geometry(center)
                .variableAnchors(listOf(ViewAnnotationAnchorConfig.Builder().anchor(ViewAnnotationAnchor.CENTER).build()))
                .allowOverlap(true)
                .allowOverlapWithPuck(true)
                .build()
            // The annotation is composed only once the bytes have loaded.
            if (animationBytes != null) ReactiveViewAnnotation(options = annotationOptions) {
                val riveNpcAnchor = asset.anchor
                val riveInputs = obj.renderState?.riveInputs.orEmpty()
                RiveNpc(
                    bs = animationBytes,
                    asset = asset,
                    map = riveInputs,
                    modifier = Modifier
                        .size(width = with(density) { widthPx.toFloat().toDp() }, height = with(density) { heightPx.toFloat().toDp() })
                        .graphicsLayer { geoShapeNpcAlign(riveNpcAnchor[0], riveNpcAnchor[1], widthPx, heightPx, geoShape, mapReadyState) },
                    function = { active -> latestOnReady.value(obj.id, active) },
                )
            }
        }
    }
}

@Composable
internal fun RiveNpc(
    bs: ByteArray,
    asset: GeoGameRiveAsset,
    map: Map<String, Boolean>,
    modifier: Modifier,
    function: (Boolean) -> Unit,
) {
    val instanceState = remember { mutableStateOf<ViewModelInstance?>(null) }
    val viewState = remember { mutableStateOf<RiveAnimationView?>(null) }
    // Remembered across recompositions, so every input name ever seen is still written; a name
    // later missing from the map is set to false.
    val appliedInputs = remember { mutableSetOf<String>() }
    val y = WikiRiveLambda(bs, asset, function, viewState, instanceState, map, appliedInputs)
    // Rebuilt only when the callback changes, so the view's release handler follows the current
    // callback.
    val function1 = remember(function) {
        MultiCaseFunction1(function, 1, instanceState, viewState)
    }
    AndroidView(
        factory = { context -> y(context) as RiveAnimationView },
        modifier = modifier,
        onRelease = { function1(it) },
        update = { view -> syncRiveInputs(view, appliedInputs, instanceState, asset, map) },
    )
}

internal fun syncRiveInputs(
    view: RiveAnimationView,
    set: MutableSet<String>,
    state: MutableState<ViewModelInstance?>,
    asset: GeoGameRiveAsset,
    map: Map<String, Boolean>,
) {
    set.addAll(map.keys)
    // An absent or false entry means disabled.
    set.forEach { inputName ->
        val enabled = map[inputName] == true
        val property = state.value?.let {
            // A lookup that throws is treated as no property, which falls through to the state
            // machine path.
            runCatching { it.getBooleanProperty(inputName) }.getOrNull()
        }
        if (property != null) {
            // Written only on change, so unchanged inputs don't set the property again.
            if (property.value != enabled) property.value = enabled
        } else {
            // Without a view model property, the input goes to the asset's state machine; errors
            // from this call are swallowed.
            runCatching { view.setBooleanState(asset.stateMachine, inputName, enabled) }
        }
    }
}

/**
 * Places the Rive artboard so its anchor point (fractions of the artboard) sits on the sector
 * centre the annotation is pinned to, and turns it about that point to the sector's direction
 * as seen under the camera's bearing.
 */
internal fun GraphicsLayerScope.geoShapeNpcAlign(
    anchorX: Double,
    anchorY: Double,
    widthPx: Double,
    heightPx: Double,
    shape: GeoGameShape,
    camera: State<CameraState?>,
) {
    transformOrigin = TransformOrigin(anchorX.toFloat(), anchorY.toFloat())
    // Moves the anchor point onto the annotation centre. Example: anchor (0.5, 1.0) with a height
    // of 100 gives translationY = -50, lifting the bottom-centre up to the pinned point.
    translationX = ((0.5 - anchorX) * widthPx).toFloat()
    translationY = ((0.5 - anchorY) * heightPx).toFloat()
    // Example: direction 90 with camera bearing 30 turns the artboard by 60 degrees; a missing
    // value counts as 0.
    rotationZ = ((shape.direction ?: 0.0) - (camera.value?.bearing ?: 0.0)).toFloat()
}
