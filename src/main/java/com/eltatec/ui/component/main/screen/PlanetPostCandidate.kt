/*
 * Candidate post for a planet: code, map point, diameter, optional date.
 */
package com.eltatec.ui.component.main.screen

import com.mapbox.geojson.Point

data class PlanetPostCandidate(
    val code: String,
    val coordinate: Point,
    val diameter: Double,
    val date: Long?
)
