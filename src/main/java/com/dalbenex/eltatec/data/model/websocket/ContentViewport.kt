/*
 * Holds a latitude/longitude box; bounds measures sample longitudes relative to a center, so a box
 * may cross the ±180 meridian with west above east, and gives null when isValid fails.
 */
package com.dalbenex.eltatec.data.model.websocket

import java.io.Serializable

data class ContentViewport(
    val north: Double,
    val south: Double,
    val west: Double,
    val east: Double,
) : Serializable {

    /**
     * West may exceed east, marking a box that crosses the ±180 meridian; only equal edges and the
     * exact 180/-180 pair are rejected.
     */
    val isValid: Boolean
        get() = listOf(north, south, west, east).all { it.isFinite() } &&
            south >= -90.0 &&
            north <= 90.0 &&
            south < north &&
            west in -180.0..180.0 &&
            east in -180.0..180.0 &&
            west != east &&
            !(west == 180.0 && east == -180.0)

    companion object {
        // Normalizes a longitude into the range [-180, 180).
        private fun wrapLongitude(value: Double): Double {
            val fullCircle = 360.0
            // Adding fullCircle again keeps Kotlin's signed % non-negative: 190 gives 370 % 360 =
            // 10, then -170.
            val normalized = ((value + 180.0) % fullCircle + fullCircle) % fullCircle
            return normalized - 180.0
        }

        fun bounds(north: Double, south: Double, longitudes: List<Double>, center: Double): ContentViewport? {
            if (!center.isFinite() || longitudes.isEmpty() || longitudes.any { !it.isFinite() }) {
                return null
            }

            // Longitudes covering the whole circle span the full width.
            if (longitudes.max() - longitudes.min() >= 359.999999) {
                return ContentViewport(
                    north.coerceAtMost(90.0),
                    south.coerceAtLeast(-90.0),
                    -180.0,
                    180.0,
                ).takeIf { it.isValid }
            }

            // Center 170 with 175 and -175 gives relative 5 and 15, so west is 175 and east -175.
            val relativeLongitudes = longitudes.map { wrapLongitude(it - center) }
            return ContentViewport(
                north.coerceAtMost(90.0),
                south.coerceAtLeast(-90.0),
                wrapLongitude(relativeLongitudes.min() + center),
                wrapLongitude(relativeLongitudes.max() + center),
            )
                .takeIf { it.isValid }
        }
    }
}
