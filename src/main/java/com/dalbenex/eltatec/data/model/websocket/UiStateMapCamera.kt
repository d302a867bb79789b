package com.dalbenex.eltatec.data.model.websocket

import java.io.Serializable
import kotlin.math.pow

// Posición de cámara del mapa.
data class UiStateMapCamera(
    val mapKey: String,
    val bounds: Bounds,
    val points: ContentViewportPoints,
    val zoom: Double? = null,
    val pitch: Double? = null,
    val bearing: Double? = null,
) : Serializable {

    data class Bounds(
        val north: Double,
        val south: Double,
        val west: Double,
        val east: Double,
    ) : Serializable

    companion object {
        // Precisión máxima por campo, en decimales.
        private const val DEGREES_DECIMALS = 6
        private const val ZOOM_DECIMALS = 2
        private const val DEGREES_PER_360 = 360.0

        // Construye el payload validando el esquema (mapKey 1..32, coordenadas finitas,
        // latitudes [-90..90] con south < north, longitudes [-180..180] con west != east) y
        // capando los decimales por campo: bounds a 6; `zoom` (rango [0..30]), `pitch`
        // (rango [0..90]) y `bearing` (mod 360, rango [-360..360]) a 2; un valor no finito
        // de estos tres queda en null. Devuelve null si la estructura es inválida.
        fun of(
            mapKey: String,
            north: Double,
            south: Double,
            west: Double,
            east: Double,
            points: ContentViewportPoints?,
            zoom: Double? = null,
            pitch: Double? = null,
            bearing: Double? = null,
        ): UiStateMapCamera? {
            if (mapKey.length !in 1..32 || points == null) return null
            if (listOf(north, south, west, east).any { it.isNaN() || it.isInfinite() }) return null
            // Equal latitudes are rejected too, so the box always has a nonzero height.
            if (south !in -90.0..90.0 || north !in -90.0..90.0 || south >= north) return null
            // Only equal longitudes are rejected, so a west greater than east passes unchanged.
            if (west !in -180.0..180.0 || east !in -180.0..180.0 || west == east) return null
            // Kotlin rem keeps the sign of the dividend, so a bearing of -370 becomes -10.0. That
            // is why the bearing range spans both signs.
            return UiStateMapCamera(
                mapKey = mapKey,
                bounds = Bounds(
                    north = ofDegrees(north),
                    south = ofDegrees(south),
                    west = ofDegrees(west),
                    east = ofDegrees(east),
                ),
                points = points,
                zoom = ofHundredths(zoom, 0.0..30.0),
                pitch = ofHundredths(pitch, 0.0..90.0),
                bearing = ofHundredths(bearing?.rem(DEGREES_PER_360), -DEGREES_PER_360..DEGREES_PER_360),
            )
        }

        /**
         * Bounds keep six decimals, so 40.4167754 becomes 40.416775.
         */
        private fun ofDegrees(value: Double): Double = value.round(DEGREES_DECIMALS)

        /**
         * Out-of-range values are clamped, not rejected: a zoom of 31.456 becomes 30.0.
         */
        private fun ofHundredths(value: Double?, range: ClosedFloatingPointRange<Double>): Double? =
            value?.takeIf { it.isFinite() }
                ?.coerceIn(range)
                ?.round(ZOOM_DECIMALS)

        // Redondeo con medios hacia arriba (Math.round).
        private fun Double.round(decimals: Int): Double {
            val factor = 10.0.pow(decimals)
            // Halves round toward positive infinity: with 2 decimals, -0.125 gives -0.12 and 0.125
            // gives 0.13.
            return Math.round(this * factor) / factor
        }
    }
}
