// Stand-in for the Mapbox Maps Compose extension v11 (not served here): the viewport keeps the
// camera it is given and applies it to the map once one is attached. There is no animation:
// flyTo and easeTo set the camera at once.
package com.mapbox.maps.extension.compose.animation.viewport

import com.mapbox.maps.CameraOptions
import com.mapbox.maps.CameraState
import com.mapbox.maps.MapboxMap
import com.mapbox.maps.plugin.animation.MapAnimationOptions

class MapViewportState {
    private var map: MapboxMap? = null
    private var pending: CameraOptions? = null

    /** The map's camera, or null while no map is attached. */
    val cameraState: CameraState? get() = map?.cameraState

    internal fun attach(map: MapboxMap?) {
        this.map = map
        if (map != null) pending?.let { map.setCamera(it); pending = null }
    }

    fun setCameraOptions(cameraOptions: CameraOptions) {
        val current = map
        if (current != null) {
            current.setCamera(cameraOptions)
        } else {
            pending = pending?.let { old ->
                old.toBuilder().apply {
                    cameraOptions.center?.let { center(it) }
                    cameraOptions.padding?.let { padding(it) }
                    cameraOptions.zoom?.let { zoom(it) }
                    cameraOptions.bearing?.let { bearing(it) }
                    cameraOptions.pitch?.let { pitch(it) }
                }.build()
            } ?: cameraOptions
        }
    }

    fun setCameraOptions(block: CameraOptions.Builder.() -> Unit) = setCameraOptions(CameraOptions.Builder().apply(block).build())

    fun flyTo(cameraOptions: CameraOptions, animationOptions: MapAnimationOptions? = null, completionListener: ((Boolean) -> Unit)? = null) {
        setCameraOptions(cameraOptions)
        completionListener?.invoke(true)
    }

    fun easeTo(cameraOptions: CameraOptions, animationOptions: MapAnimationOptions? = null, completionListener: ((Boolean) -> Unit)? = null) {
        setCameraOptions(cameraOptions)
        completionListener?.invoke(true)
    }
}
