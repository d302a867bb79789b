package com.dalbenex.eltatec.ui.component.main.screen

import com.mapbox.maps.MapView
import com.mapbox.maps.extension.compose.animation.viewport.MapViewportState
import kotlinx.coroutines.CoroutineScope

/**
 * Map effect that moves the viewport to h3Cell, passing null as the last argument.
 */
class PlanetBackgroundMapAction(
    private val mapViewportState: MapViewportState,
    private val h3Cell: String,
) : suspend (CoroutineScope, MapView) -> Unit {

    override suspend fun invoke(scope: CoroutineScope, mapView: MapView) {
        moveMapToH3Cell(mapView, mapViewportState, h3Cell, null)
    }
}
