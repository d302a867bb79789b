/*
 * Holds marker data types, a Web Mercator projection into a square world of a given size, and a
 * grid that groups placed circles into square cells, with cellIndex flooring projected coordinates
 * by cellSize.
 */
package com.eltatec.ui.component.main.screen

import com.mapbox.geojson.Point
import kotlin.math.PI
import kotlin.math.cos
import kotlin.math.floor
import kotlin.math.ln
import kotlin.math.tan

object PlanetMarkerDeclutter {
    data class Marker(
        val id: String,
        val footprints: List<Footprint>,
        val tier: Int,
        val date: Long?,
    )

    /** Projects a coordinate onto a Web Mercator world of [size] units per side. */
    fun projectToWorld(coordinate: Point, size: Double): Pair<Double, Double> {
        /**
         * Clamping to ±85.05112878 keeps tan and cos finite, and at that limit y lands on 0 or
         * size; for example, latitude 0 gives y = size/2, longitude 0 gives x = size/2, and
         * northern points get smaller y.
         */
        val latitude = coordinate.latitude().coerceIn(-85.05112878, 85.05112878) * PI / 180.0
        val x = (coordinate.longitude() + 180.0) / 360.0
        val y = (1.0 - ln(tan(latitude) + 1.0 / cos(latitude)) / PI) / 2.0
        return x * size to y * size
    }

    internal class SpatialGrid(val cellSize: Double) {
        val cells = HashMap<Long, MutableList<Placed>>()

        /**
         * Floor instead of truncation puts negative coordinates in negative cells, so with
         * cellSize 10, -0.5 maps to cell -1, not 0.
         */
        fun cellIndex(point: Pair<Double, Double>): Pair<Int, Int> {
            return floor(point.first / cellSize).toInt() to floor(point.second / cellSize).toInt()
        }
    }

    internal data class Placed(val point: Pair<Double, Double>, val radius: Double)

    data class Footprint(val coordinate: Point, val diameter: Double)
}
