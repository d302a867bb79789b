/*
 * Moves the map camera to the centre of an H3 cell. PlanetBackgroundMapAction is a suspend
 * function object that takes a coroutine scope and MapView and hands its stored viewport state and
 * cell to moveMapToH3Cell.
 */
package com.dalbenex.eltatec.ui.component.main.screen

import com.mapbox.geojson.Point
import com.mapbox.maps.MapView
import com.mapbox.maps.dsl.cameraOptions
import com.mapbox.maps.plugin.animation.MapAnimationOptions
import com.mapbox.maps.extension.compose.animation.viewport.MapViewportState
import com.dalbenex.eltatec.utils.H3Location
import kotlinx.coroutines.CoroutineScope

class PlanetBackgroundMapAction(
    private val mapViewportState: MapViewportState,
    private val h3Cell: String,
) : suspend (CoroutineScope, MapView) -> Unit {

    override suspend fun invoke(scope: CoroutineScope, mapView: MapView) {
        // Passing null animation options leaves the ease to easeTo's own default behaviour.
        moveMapToH3Cell(mapView, mapViewportState, h3Cell, null)
    }
}

/** Eases the viewport to the centre of [h3Cell]; an unreadable cell leaves the camera where it is. */
internal fun moveMapToH3Cell(
    mapView: MapView,
    mapViewportState: MapViewportState,
    h3Cell: String,
    animationOptions: MapAnimationOptions?,
) {
    val point = H3Location.toGeoPoint(h3Cell) ?: return
    // GeoJSON points take longitude first, so the H3 point's fields are passed in longitude,
    // latitude order.
    mapViewportState.easeTo(cameraOptions { center(Point.fromLngLat(point.longitude, point.latitude)) }, animationOptions)
}
