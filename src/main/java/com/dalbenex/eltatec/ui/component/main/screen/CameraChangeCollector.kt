/*
 * Turns map camera changes into spotlight refreshes and, through the nested Viewport collector,
 * into connector re-renders, a zoom value snapped to quarter steps, and rate-limited viewport
 * dispatches. run suspends while it collects the map state's camera-changed events, handing each
 * one to a CameraChangedCollector built from the same constructor values. Viewport shares its
 * throttling state through Ref cells supplied by its creator: the newest undispatched update, the
 * time of the last dispatch and the deferred job, so successive emissions coordinate with each
 * other. Both the immediate and the deferred path run the update through dispatchLatest, which
 * consumes it and stamps the time.
 */
package com.dalbenex.eltatec.ui.component.main.screen

import androidx.compose.runtime.State
import com.mapbox.maps.MapView
import com.mapbox.maps.MapboxExperimental
import com.mapbox.maps.extension.compose.MapState
import com.dalbenex.eltatec.ui.component.main.PlanetViewModel
import com.eltatec.ui.component.main.screen.PlanetSpotlightController
import android.content.Context
import android.os.SystemClock
import androidx.compose.runtime.MutableState
import com.mapbox.maps.CameraState
import com.dalbenex.eltatec.ui.component.main.MainViewModel
import kotlin.jvm.internal.Ref
import kotlin.math.abs
import kotlin.math.floor
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.launch
import com.eltatec.ui.component.main.screen.CameraViewportUpdater
import com.eltatec.ui.component.main.screen.SeriesConnectorLayerController

/**
 * [CameraChangedCollector] を作成し、`cameraChangedEvents.collect(...)` を呼ぶ薄いラッパー。
 */
@OptIn(MapboxExperimental::class)
internal class CameraChangeCollector(
    private val mapState: MapState,
    private val spotlightMapView: MapView,
    private val visibleTopInsetPx: Double,
    private val visibleBottomInsetPx: Double,
    private val viewModel: PlanetViewModel,
    private val projector: PlanetSpotlightController.Projector,
    private val spotlightDiameterPx: Double,
    private val currentColumnInsetPx: State<Int>,
) {
    /**
     * Suspends for as long as the collection runs, and cancelling the calling coroutine stops it.
     */
    suspend fun run() {
        mapState.cameraChangedEvents.collect(
            CameraChangedCollector(
                view = spotlightMapView,
                visibleTopInsetPx = visibleTopInsetPx,
                visibleBottomInsetPx = visibleBottomInsetPx,
                viewModel = viewModel,
                projector = projector,
                spotlightDiameterPx = spotlightDiameterPx,
                currentColumnInsetPx = currentColumnInsetPx,
            )
        )
    }

    /**
     * Follows the map camera for the series connectors and the published viewport: re-renders the
     * connectors on a zoom change, snaps the zoom to 0.25 steps and dispatches the viewport at most
     * once every 500 ms.
     */
    internal class Viewport(
        private val controller: SeriesConnectorLayerController,
        private val latestDispatch: Ref.ObjectRef<(() -> Unit)?>,
        private val lastDispatchAt: Ref.ObjectRef<Long?>,
        private val pendingDispatch: Ref.ObjectRef<Job?>,
        private val scope: CoroutineScope,
        private val zoomState: MutableState<Double?>,
        private val shouldPublishViewport: Boolean,
        private val planetViewModel: PlanetViewModel,
        private val cameraChanged: Boolean,
        private val isMoving: Boolean,
        private val context: Context,
        private val mainViewModel: MainViewModel,
        private val latitude: Double,
        private val longitude: Double,
        private val sizeState: State<Int>,
        private val mapViewState: MutableState<MapView?>,
    ) : FlowCollector<CameraState> {
        override suspend fun emit(value: CameraState) {
            // Connectors re-render only when the controller is not paused, has a map, and has no
            // recorded zoom (NaN) or a zoom that moved by at least 0.01 since then.
            if (!controller.paused) {
                val mapboxMap = controller.mapboxMap
                if (mapboxMap != null) {
                    // The zoom comes from the controller's own map, not from the emitted camera
                    // state.
                    val zoom = mapboxMap.cameraState.zoom
                    if (controller.lastZoom.isNaN() || abs(zoom - controller.lastZoom) >= 0.01) {
                        controller.render()
                    }
                }
            }

            // Snap the zoom to 0.25 steps, keeping the current step within a small hysteresis band.
            val cameraZoom = value.zoom
            val currentZoom = zoomState.value
            // Example with a current value of 3.0: a camera zoom of 3.29 keeps 3.0, while 3.30
            // snaps to floor(13.2) * 0.25 = 3.25; going down, 2.96 keeps 3.0, while 2.94 snaps to
            // floor(11.76) * 0.25 = 2.75.
            val lockedZoom =
                if (currentZoom == null ||
                    cameraZoom >= currentZoom + 0.25 + 0.05 ||
                    cameraZoom < currentZoom - 0.05
                ) {
                    floor(cameraZoom / 0.25) * 0.25
                } else {
                    currentZoom
                }
            if (currentZoom == null || lockedZoom != currentZoom) {
                zoomState.value = lockedZoom
            }

            // Only builds the update here; it runs later in dispatchLatest, either right away or
            // from the deferred job.
            val dispatch = CameraViewportUpdater(
                cameraState = value,
                shouldPublishViewport = shouldPublishViewport,
                planetViewModel = planetViewModel,
                cameraChanged = cameraChanged,
                isMoving = isMoving,
                context = context,
                mainViewModel = mainViewModel,
                topInset = latitude,
                bottomInset = longitude,
                rightPaddingState = sizeState,
                mapViewState = mapViewState,
            )
            // Overwrites any update not yet dispatched, so a burst of camera changes collapses to
            // the newest state.
            latestDispatch.element = dispatch

            // Dispatch at most once every 500 ms; later changes are deferred to a single pending job.
            val now = SystemClock.elapsedRealtime()
            val lastDispatchTime = lastDispatchAt.element
            val elapsed = lastDispatchTime?.let { now - it }
            // Example: last dispatch at 1000 ms and now 1200 ms gives an elapsed time of 200, so a
            // job waits 300 ms and at 1500 ms runs whichever update is newest by then. If a job is
            // already waiting, none is added, because that job will pick up the update stored
            // above.
            if (elapsed != null && elapsed < 500L) {
                if (pendingDispatch.element == null) {
                    pendingDispatch.element = scope.launch {
                        delay(500L - elapsed)
                        // Cleared before dispatching, so any emission after this point can
                        // schedule a new job.
                        pendingDispatch.element = null
                        dispatchLatest(latestDispatch, lastDispatchAt)
                    }
                }
            } else {
                // Reached on the first emission (no timestamp yet) or after at least 500 ms; any
                // waiting job is cancelled because the newest update is dispatched right now.
                pendingDispatch.element?.cancel()
                pendingDispatch.element = null
                dispatchLatest(latestDispatch, lastDispatchAt)
            }
        }
    }
}

/** Runs the newest pending dispatch, if any, and records when it ran. */
private fun dispatchLatest(latestDispatch: Ref.ObjectRef<(() -> Unit)?>, lastDispatchAt: Ref.ObjectRef<Long?>) {
    // Returns without changing the timestamp when no update is waiting.
    val pending = latestDispatch.element ?: return
    // Cleared before the call, so the same update cannot run twice.
    latestDispatch.element = null
    // The time is recorded before running the update, so the 500 ms window is measured from the
    // start of the dispatch.
    lastDispatchAt.element = SystemClock.elapsedRealtime()
    pending()
}
