/*
 * Projects a candidate's longitude and latitude to screen pixels through the map, returning null
 * when no usable on-screen point results.
 */
package com.eltatec.ui.component.main.screen

import com.mapbox.geojson.Point
import com.mapbox.maps.MapView

class MapboxScreenProjector(
    val mapView: MapView,
) : PlanetSpotlightController.Projector {
    override fun project(candidate: PlanetSpotlightController.Candidate): kotlin.Pair<kotlin.Double, kotlin.Double>? {
        // `fromLngLat` takes longitude first.
        val coordinate = mapView.mapboxMap.pixelForCoordinate(
            Point.fromLngLat(candidate.longitude, candidate.latitude)
        )

        // (-1, -1) is returned for coordinates that are not on screen
        if (coordinate.x.isInfinite() || coordinate.x.isNaN() ||
            coordinate.y.isInfinite() || coordinate.y.isNaN() ||
            coordinate.x == -1.0 && coordinate.y == -1.0
        ) return null

        // Returns the pixel pair as (x, y).
        return coordinate.x to coordinate.y
    }

}
