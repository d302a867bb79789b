/*
 * Adapts each camera-changed event into a full spotlight recalculation from the map view and the
 * insets held by the collector.
 */
package com.dalbenex.eltatec.ui.component.main.screen

import androidx.compose.runtime.State
import com.mapbox.maps.CameraChanged
import com.mapbox.maps.MapView
import com.dalbenex.eltatec.ui.component.main.PlanetViewModel
import kotlinx.coroutines.flow.FlowCollector
import com.eltatec.ui.component.main.screen.PlanetSpotlightController

/**
 * カメラ変化イベントが届くたびに [SpotlightEffect.updateSpotlight] を呼ぶ [FlowCollector]。
 *
 * `MapState.cameraChangedEvents` の collect lambda 相当を **FlowCollector** として持ち回れるようにする。
 */
internal class CameraChangedCollector(
    private val view: MapView,
    private val visibleTopInsetPx: Double,
    private val visibleBottomInsetPx: Double,
    private val viewModel: PlanetViewModel,
    private val projector: PlanetSpotlightController.Projector,
    private val spotlightDiameterPx: Double,
    private val currentColumnInsetPx: State<Int>,
) : FlowCollector<CameraChanged> {
    /**
     * The event value is never read; each emission recomputes the center and radius from the
     * view's current size, so frequent camera events simply repeat the same update with fresh
     * measurements.
     */
    override suspend fun emit(value: CameraChanged) {
        SpotlightEffect.updateSpotlight(
            view = view,
            visibleTopInsetPx = visibleTopInsetPx,
            visibleBottomInsetPx = visibleBottomInsetPx,
            viewModel = viewModel,
            projector = projector,
            spotlightDiameterPx = spotlightDiameterPx,
            currentColumnInsetPx = currentColumnInsetPx,
        )
    }
}
