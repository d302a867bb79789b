/*
 * Sets the map viewport's starting camera in two stages that use the same class: mode 0 receives
 * the MapViewportState and hands it a new instance in mode 1, which fills the
 * CameraOptions.Builder. Centre, zoom, pitch and bearing are all set together.
 */
package com.eltatec.ui.component.main.screen

import com.mapbox.geojson.Point
import com.mapbox.maps.CameraOptions
import com.mapbox.maps.extension.compose.animation.viewport.MapViewportState
import com.dalbenex.eltatec.utils.H3GeoPoint
import com.dalbenex.eltatec.utils.H3Location

/**
 * 地图视口的初始相机：
 * - 0：为视口设置相机选项；
 * - 其余：定位到给定点（无点时用默认坐标），缩放由位置编码得出（默认 4），俯仰与方位归零。
 */
class MapViewportLambda(
    private val point: H3GeoPoint?,
    private val locationCode: String?,
    private val mode: Int,
) : (Any?) -> Unit {
    override fun invoke(p1: Any?) {
        if (mode != 0) {
            val builder = p1 as CameraOptions.Builder
            // Without a point, both coordinates fall back to fixed defaults.
            val defaultLat = point?.latitude ?: 30.2568907
            val defaultLng = point?.longitude ?: 120.159938
            builder.center(Point.fromLngLat(defaultLng, defaultLat))
            // A null resolution from the location code becomes 4 before indexToDimension turns it
            // into the zoom.
            val zoomFloat = (H3Location.getResolution(locationCode) ?: 4).indexToDimension().toDouble()
            builder.zoom(zoomFloat)
            builder.pitch(0.0)
            builder.bearing(0.0)
            return
        }
        val state = p1 as MapViewportState
        state.setCameraOptions(MapViewportLambda(point, locationCode, 1))
    }
}
