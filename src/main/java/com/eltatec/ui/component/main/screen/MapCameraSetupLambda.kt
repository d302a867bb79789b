/*
 * Builds the map camera from three Compose states holding a zoom index, a longitude and a
 * latitude. Kind 0 receives the viewport state and installs a new kind 1 instance as its
 * camera-options block. Kind 1 fills a CameraOptions.Builder from the current state values.
 */
package com.eltatec.ui.component.main.screen

import androidx.compose.runtime.MutableDoubleState
import androidx.compose.runtime.MutableIntState
import com.mapbox.geojson.Point
import com.mapbox.maps.CameraOptions
import com.mapbox.maps.extension.compose.animation.viewport.MapViewportState

/** Kind 0 configures the viewport state; otherwise fills in the camera options. */
class MapCameraSetupLambda(
    val zoomState: MutableIntState,
    val longitudeState: MutableDoubleState,
    val latitudeState: MutableDoubleState,
    val kind: Int,
) : (Any?) -> Unit {

    override fun invoke(p1: Any?) {
        when (kind) {
            0 -> {
                val state = p1 as MapViewportState
                themeColorItems
                state.setCameraOptions(
                    MapCameraSetupLambda(zoomState, longitudeState, latitudeState, 1)
                )
            }
            else -> {
                val options = p1 as CameraOptions.Builder
                themeColorItems
                options.zoom(zoomState.intValue.indexToDimension())
                // Point.fromLngLat takes longitude before latitude. Pitch and bearing are set to
                // 0, so the camera looks straight down and faces north.
                options.center(Point.fromLngLat(longitudeState.doubleValue, latitudeState.doubleValue))
                options.pitch(0.0)
                options.bearing(0.0)
            }
        }
    }
}
