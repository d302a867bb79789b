// Stand-in for the Mapbox Maps Compose extension v11 (not served here): the data of a GeoJSON source.
package com.mapbox.maps.extension.compose.style.sources

import com.mapbox.geojson.Feature

data class GeoJSONData(val feature: Feature)
