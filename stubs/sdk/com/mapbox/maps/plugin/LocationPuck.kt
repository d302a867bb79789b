// Stand-in for the Mapbox Maps SDK v11 location puck types (not served here).
package com.mapbox.maps.plugin

sealed class LocationPuck

data class LocationPuck2D(
    val topImage: Any? = null,
    val bearingImage: Any? = null,
    val shadowImage: Any? = null,
    val scaleExpression: String? = null,
    val opacity: Float = 1f,
) : LocationPuck()

enum class PuckBearing { HEADING, COURSE }
