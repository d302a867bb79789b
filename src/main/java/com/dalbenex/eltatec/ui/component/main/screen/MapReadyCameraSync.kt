/*
 * Feeds Mapbox camera changes into the view models and the series connector layer, throttled to
 * about one update per 50 ms. Zoom is recorded on every event. The heavier work goes into a single
 * pending lambda, which dispatchLatest runs either at once or from one delayed job, so the newest
 * camera state is the one applied after a burst.
 */
package com.dalbenex.eltatec.ui.component.main.screen

import android.content.Context
import android.os.SystemClock
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.withFrameNanos
import com.mapbox.maps.MapView
import com.mapbox.maps.extension.compose.MapState
import com.dalbenex.eltatec.data.model.websocket.OnlineModeUiState
import com.dalbenex.eltatec.ui.component.main.MainViewModel
import com.dalbenex.eltatec.ui.component.main.PlanetViewModel
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.onStart
import kotlinx.coroutines.launch
import com.eltatec.ui.component.main.screen.SeriesConnectorLayerController

/**
 * Once the map is visible, its style is ready and the connection is up, waits for the map view
 * to be laid out and then follows camera changes until cancelled. A pending dispatch job is
 * cancelled on exit.
 */
internal suspend fun CoroutineScope.syncMapReadyCamera(
    isVisible: Boolean,
    viewModel: PlanetViewModel,
    mapboxMapState: MapState,
    isMapStyleReady: MutableState<Boolean>,
    onlineModeState: State<OnlineModeUiState>,
    mapViewRef: MutableState<MapView?>,
    seriesConnectorController: SeriesConnectorLayerController,
    declutterZoom: MutableState<Double>,
    isOpenEventMap: Boolean,
    context: Context,
    mainViewModel: MainViewModel,
    visibleTopInsetPx: Double,
    visibleBottomInsetPx: Double,
    currentColumnInsetPx: State<Int>
) {
    if (!isVisible || !isMapStyleReady.value || !onlineModeState.value.isConnected) {
        return
    }

    // Read once before collecting, so every callback passes the display mode as it was at the
    // start, even if the mode later changes.
    val queueStateBeforeReady = viewModel.planetDisplayMode == PlanetViewModel.PlanetDisplayMode.REGULAR
    var refreshJob: Job? = null
    // Holds only the newest update, and each event overwrites it, so skipped camera states are
    // never applied.
    var lastThrottledRun: (() -> Unit)? = null
    var lastThrottledRunAt: Long? = null

    // Runs the latest pending action, if any, and records when it ran.
    fun dispatchLatest() {
        val pending = lastThrottledRun ?: return
        lastThrottledRun = null
        lastThrottledRunAt = SystemClock.elapsedRealtime()
        pending()
    }

    try {
        val map = mapViewRef.value ?: return

        // Suspends one frame per check until both dimensions are positive, before the camera is
        // read.
        while (map.width <= 0 || map.height <= 0) {
            withFrameNanos {  }
        }

        // onStart emits the current camera so the work runs before any movement, and
        // distinctUntilChanged drops repeated equal states.
        mapboxMapState.cameraChangedEvents
            .map { it.cameraState }
            .onStart { emit(map.mapboxMap.cameraState) }
            .distinctUntilChanged()
            .collect { cameraState ->
                declutterZoom.value = cameraState.zoom
                lastThrottledRun = {
                    mapViewRef.value?.let { currentMap ->
                        seriesConnectorController.updateForCamera(currentMap, cameraState, isVisible)
                    }
                    viewModel.onMapCameraChanged(
                        context,
                        cameraState,
                        queueStateBeforeReady,
                        isOpenEventMap,
                        visibleTopInsetPx,
                        visibleBottomInsetPx + currentColumnInsetPx.value
                    )
                    mainViewModel.onDenseDeclutterZoomChanged(cameraState.zoom)
                }
                val now = SystemClock.elapsedRealtime()
                val lastRunAt = lastThrottledRunAt
                // For example, if the last run was at 1000 ms and an event arrives at 1030 ms,
                // then 30 < 50, so a job is launched that waits 20 ms and runs the newest lambda
                // at about 1050 ms.
                if (lastRunAt == null || now - lastRunAt >= 50) {
                    dispatchLatest()
                } else if (refreshJob?.isActive != true) {
                    // Only one flush job exists at a time, and events during its wait just replace
                    // the lambda it will run.
                    refreshJob = launch {
                        delay(50 - (now - lastRunAt))
                        dispatchLatest()
                    }
                }
            }
    } finally {
        // Cancels a waiting flush so nothing runs after the sync ends.
        refreshJob?.cancel()
    }
}
