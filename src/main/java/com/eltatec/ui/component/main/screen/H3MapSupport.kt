/*
 * Connects H3 cells to a Mapbox map by fitting the camera around an enlarged cell outline and by
 * turning a cell boundary into a GeoJSON line feature. Both functions get the cell's geometry from
 * H3Location and stop quietly, with no camera change or a null result, when any lookup yields
 * null. The camera path suspends while Mapbox computes the framing, then checks for cancellation
 * before it writes to the viewport state.
 */
package com.eltatec.ui.component.main.screen

import com.mapbox.geojson.Feature
import com.mapbox.geojson.LineString
import com.mapbox.geojson.MultiLineString
import com.mapbox.geojson.Point
import com.mapbox.maps.CameraOptions
import com.mapbox.maps.EdgeInsets
import com.mapbox.maps.MapView
import com.mapbox.maps.coroutine.awaitCameraForCoordinates
import com.mapbox.maps.extension.compose.animation.viewport.MapViewportState
import com.dalbenex.eltatec.utils.H3GeoPoint
import com.dalbenex.eltatec.utils.H3Location
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.ensureActive

/**
 * Frames the cell's boundary, stretched by scale about its center, with the given padding. It
 * starts from a camera at the cell center with the current zoom, zero pitch and zero bearing, and
 * allows a zoom of at most 20.
 */
internal suspend fun MapView.fitMapCameraToH3Cell(
    viewportState: MapViewportState,
    h3Cell: String?,
    scale: Double = 1.45,
    insets: EdgeInsets = EdgeInsets(
        0.0,
        0.0,
        0.0,
        0.0
    )
) {
    val normalizedCell = H3Location.normalizeCell(h3Cell) ?: return
    val center = H3Location.toGeoPoint(normalizedCell) ?: return
    // Cell boundary scaled around the cell center, longitudes unwrapped across the antimeridian
    val scaledBoundary = run {
        // A scale that is NaN, infinite, zero or negative yields no boundary, so the function
        // returns without moving the camera.
        if (!scale.isFinite() || scale <= 0.0) return@run null
        val origin = H3Location.toGeoPoint(normalizedCell) ?: return@run null
        val vertices = H3Location.toBoundary(normalizedCell) ?: return@run null
        vertices.map { vertex ->
            val latitudeOffset = (vertex.latitude - origin.latitude) * scale
            var longitudeDelta = vertex.longitude - origin.longitude
            // Wraps the longitude difference into ±180. For example, an origin at 179.9 and a
            // vertex at -179.9 give -359.8, and adding 360 turns that into 0.2, so scaling stays
            // local at the antimeridian.
            if (longitudeDelta > 180.0) {
                longitudeDelta -= 360.0
            }
            if (longitudeDelta < -180.0) {
                longitudeDelta += 360.0
            }
            val longitudeOffset = longitudeDelta * scale
            // Only the latitude result is clamped, to the range -90 to 90.
            H3GeoPoint(
                (origin.latitude + latitudeOffset).coerceIn(-90.0, 90.0),
                origin.longitude + longitudeOffset.coerceIn(-180.0, 180.0)
            )
        }
    } ?: return
    val coordinates = scaledBoundary.map { point ->
        Point.fromLngLat(point.longitude, point.latitude)
    }.takeIf { it.isNotEmpty() } ?: return
    mapboxMap.awaitCameraForCoordinates(
        coordinates = coordinates,
        camera = CameraOptions.Builder()
            .center(Point.fromLngLat(center.longitude, center.latitude))
            .zoom(mapboxMap.cameraState.zoom)
            .pitch(0.0)
            .bearing(0.0)
            .build(),
        coordinatesPadding  = insets,
        maxZoom = 20.0,
        offset = null
    ).let { cameraOptions ->
        currentCoroutineContext().ensureActive()
        // The viewport is left unchanged unless the computed camera has both a center and a zoom.
        if (cameraOptions.center != null && cameraOptions.zoom != null) {
            viewportState.setCameraOptions(cameraOptions)
        }
    }
}

/**
 * Returns null when the boundary is missing, has fewer than two vertices, or produces no segment
 * of two or more points.
 */
fun String?.toFeature(): Feature? {
    // Splits the cell outline into line segments wherever it crosses the antimeridian
    val segments = H3Location.toBoundary(this)
        ?.takeIf { it.size >= 2 }
        ?.let { vertices ->
            val result = ArrayList<List<H3GeoPoint>>()
            var current = arrayListOf(vertices.first())
            for (i in 1 until vertices.size) {
                val previous = vertices[i - 1]
                val next = vertices[i]
                val delta = next.longitude - previous.longitude
                // A step of at most 180 degrees stays within the current segment. A larger jump
                // means the edge crosses the antimeridian.
                if (delta in -180.0..180.0) {
                    current.add(next)
                } else {
                    val unwrappedLongitude = if (delta > 180.0) {
                        next.longitude - 360.0
                    } else {
                        next.longitude + 360.0
                    }
                    val edgeLongitude = if (unwrappedLongitude > previous.longitude) 180.0 else -180.0
                    // Example: previous (lat 10, lon 179) and next (lat 12, lon -179) give a delta
                    // of -358, so the unwrapped longitude is 181 and the edge is 180. The fraction
                    // is 1/2, which gives a crossing latitude of 11.
                    val fraction = (edgeLongitude - previous.longitude) / (unwrappedLongitude - previous.longitude)
                    val crossingLatitude = (next.latitude - previous.latitude) * fraction + previous.latitude
                    current.add(H3GeoPoint(crossingLatitude, edgeLongitude))
                    if (current.size >= 2) {
                        result.add(current)
                    }
                    // The new segment starts at the same crossing latitude on the opposite edge,
                    // so the two pieces meet visually at ±180.
                    current = arrayListOf(H3GeoPoint(crossingLatitude, -edgeLongitude), next)
                }
            }
            if (current.size >= 2) {
                result.add(current)
            }
            result.takeIf { it.isNotEmpty() }
        } ?: return null
    val coordinates = segments.map { coordinates ->
        coordinates.map { coordinate ->
            Point.fromLngLat(coordinate.longitude, coordinate.latitude)
        }
    }
    // A single segment becomes a LineString, and several segments become one MultiLineString.
    return if (coordinates.size == 1) {
        Feature.fromGeometry(LineString.fromLngLats(coordinates.first()))
    } else {
        Feature.fromGeometry(MultiLineString.fromLngLats(coordinates))
    }
}

/**
 * The map zoom at which a cell of H3 resolution [this] about fills a phone's width: a resolution-0 cell at zoom
 * 3, each finer resolution's cells √7 times smaller (log2 √7 ≈ 1.4 zoom levels), up to the map's zoom 22.
 */
fun Int.indexToDimension(): Double = (3.0 + this * 1.4037).coerceIn(0.0, 22.0)
