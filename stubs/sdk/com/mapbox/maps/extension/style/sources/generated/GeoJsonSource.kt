// Stand-in for the Mapbox Maps SDK v11 GeoJSON source (not served here): keeps the data it is given.
package com.mapbox.maps.extension.style.sources.generated

import com.mapbox.geojson.Feature
import com.mapbox.geojson.FeatureCollection
import com.mapbox.maps.extension.style.sources.Source

class GeoJsonSource private constructor(sourceId: String) : Source(sourceId) {
    /** The GeoJSON the source holds (a Feature, FeatureCollection or JSON string), or null. */
    var data: Any? = null
        private set

    fun feature(feature: Feature) = apply { data = feature }
    fun featureCollection(featureCollection: FeatureCollection) = apply { data = featureCollection }
    fun data(json: String) = apply { data = json }

    class Builder(private val sourceId: String) {
        private var data: Any? = null
        fun feature(feature: Feature) = apply { data = feature }
        fun featureCollection(featureCollection: FeatureCollection) = apply { data = featureCollection }
        fun data(json: String) = apply { data = json }
        fun build(): GeoJsonSource = GeoJsonSource(sourceId).also { it.data = data }
    }
}

fun geoJsonSource(id: String, block: GeoJsonSource.Builder.() -> Unit = {}): GeoJsonSource =
    GeoJsonSource.Builder(id).apply(block).build()
