package com.eltatec.ui.component.main.screen

import com.mapbox.geojson.Point
import com.mapbox.maps.CameraOptions

/**
 * Longitude comes before latitude, the same order Point.fromLngLat uses. Zoom is always 7.
 */
class CameraSetup(private val longitude: Double, private val latitude: Double,) : (CameraOptions.Builder) -> Unit {
    override fun invoke(camera: CameraOptions.Builder) { // Centres on the coordinates with a flat, north-up view.
        camera.zoom(7.0)
        camera.center(Point.fromLngLat(longitude, latitude,),)
        camera.pitch(0.0,)
        camera.bearing(0.0,)
    }
}
