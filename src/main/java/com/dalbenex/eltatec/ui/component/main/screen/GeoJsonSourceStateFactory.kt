/*
 * Builds a GeoJsonSourceState for the fixed sourceId on each call and runs the init block on it
 * before returning it.
 */
package com.dalbenex.eltatec.ui.component.main.screen

import com.mapbox.maps.extension.compose.style.sources.generated.GeoJsonSourceState

class LocationSheetComposableFlowCollector(
    private val sourceId: String,
    private val init: (GeoJsonSourceState) -> Unit,
) : () -> GeoJsonSourceState {

    override fun invoke(): GeoJsonSourceState {
        val state = GeoJsonSourceState(sourceId)
        init(state)
        return state
    }
}
