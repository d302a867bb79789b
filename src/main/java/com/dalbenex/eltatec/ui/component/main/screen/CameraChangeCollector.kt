package com.dalbenex.eltatec.ui.component.main.screen

import androidx.compose.runtime.State
import com.mapbox.maps.MapView
import com.mapbox.maps.MapboxExperimental
import com.mapbox.maps.extension.compose.MapState
import com.dalbenex.eltatec.ui.component.main.PlanetViewModel
import com.eltatec.ui.component.main.screen.PlanetSpotlightController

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
     * collect suspends for as long as the event flow keeps emitting, so this must run in its own
     * coroutine. SpotlightEffect launches it separately so idle events can be collected alongside.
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
}
