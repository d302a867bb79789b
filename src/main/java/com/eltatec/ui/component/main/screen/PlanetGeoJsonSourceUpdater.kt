/*
 * Writes one GeoJSON feature into a Mapbox Compose source state whenever it is invoked.
 */
package com.eltatec.ui.component.main.screen

import com.mapbox.geojson.Feature
import com.mapbox.maps.extension.compose.style.sources.GeoJSONData
import com.mapbox.maps.extension.compose.style.sources.generated.GeoJsonSourceState

class PlanetGeoJsonSourceUpdater(
    val feature: Feature,
    val variant: Int,
) : (GeoJsonSourceState) -> Unit {
    override fun invoke(state: GeoJsonSourceState) {
        // The feature is wrapped on its own, so the source ends up holding exactly this one
        // feature.
        state.setData(GeoJSONData(feature))
    }
}
