// Stand-in for the Mapbox Maps SDK v11 style properties (not served here).
package com.mapbox.maps.extension.style.layers.properties.generated

enum class ModelType(val value: String) { COMMON_3D("common-3d") }
