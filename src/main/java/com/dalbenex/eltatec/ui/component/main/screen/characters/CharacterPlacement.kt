/*
 * Holds a position with heading and estimates flat ground distance between two positions.
 */
package com.dalbenex.eltatec.ui.component.main.screen.characters

import kotlin.math.cos
import kotlin.math.hypot

data class CharacterPlacement(
    val latitude: Double,
    val longitude: Double,
    val heading: Double
) {
    // Approximate ground distance in metres (about 111,320 m per degree)
    fun distanceTo(other: CharacterPlacement): Double {
        val lat = this.latitude
        val dy = (other.latitude - lat) * 111_320.0
        // Longitude degrees shrink by the cosine of this latitude; at 60° one degree east is about
        // 55,660 m.
        val dx = (other.longitude - this.longitude) * 111_320.0 * cos(Math.toRadians(lat))
        return hypot(dy, dx)
    }
}
