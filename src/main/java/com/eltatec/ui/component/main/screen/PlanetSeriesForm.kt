package com.eltatec.ui.component.main.screen

import com.mapbox.geojson.Point
import kotlin.math.pow

/** How a series shows on the planet map: folded into one pack, or with every member on the map. */
enum class PlanetSeriesForm {
    PACKED,
    EXPANDED;

    companion object {
        /** The wider side, in points, of the box the coordinates span on the map at [zoom]. */
        fun spanPt(coordinates: List<Point>, zoom: Double): Double {
            if (coordinates.isEmpty()) return 0.0
            val mapSize = 512.0 * 2.0.pow(zoom)
            val projected = coordinates.map { PlanetMarkerDeclutter.projectToWorld(it, mapSize) }
            val width = projected.maxOf { it.first } - projected.minOf { it.first }
            val height = projected.maxOf { it.second } - projected.minOf { it.second }
            return maxOf(width, height)
        }
    }
}
