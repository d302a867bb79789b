// Stand-in for the Mapbox Maps Compose extension v11 (not served here): the state of a GeoJSON
// source; the layers that use it add it to the map's style with the data it holds.
package com.mapbox.maps.extension.compose.style.sources.generated

import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import com.mapbox.maps.MapboxStyleManager
import com.mapbox.maps.extension.compose.style.DoubleValue
import com.mapbox.maps.extension.compose.style.sources.GeoJSONData
import com.mapbox.maps.extension.style.sources.addSource
import com.mapbox.maps.extension.style.sources.generated.GeoJsonSource
import com.mapbox.maps.extension.style.sources.generated.geoJsonSource
import com.mapbox.maps.extension.style.sources.getSourceAs

class GeoJsonSourceState(val sourceId: String) {
    @set:JvmName("setDataState")
    var data: GeoJSONData? by mutableStateOf(null)
    var tolerance: DoubleValue? by mutableStateOf(null)

    fun setData(data: GeoJSONData) {
        this.data = data
    }

    /** Adds the source to the style, or gives the style's source the current data. */
    internal fun applyTo(style: MapboxStyleManager) {
        val source = style.getSourceAs<GeoJsonSource>(sourceId)
            ?: geoJsonSource(sourceId).also { style.addSource(it) }
        data?.let { source.feature(it.feature) }
    }
}

@Composable
fun rememberGeoJsonSourceState(
    key: String? = null,
    sourceId: String = key ?: "geojson-source",
    init: GeoJsonSourceState.() -> Unit = {},
): GeoJsonSourceState = remember(key) { GeoJsonSourceState(sourceId).apply(init) }
