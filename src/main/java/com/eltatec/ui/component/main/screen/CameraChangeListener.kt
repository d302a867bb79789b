/*
 * One callback class serves map-loaded, style-loaded and camera-changed events and writes the
 * results into Compose state. The constructor used decides which events an instance may receive.
 */
package com.eltatec.ui.component.main.screen

import androidx.compose.runtime.MutableState
import com.mapbox.maps.CameraChanged
import com.mapbox.maps.CameraChangedCallback
import com.mapbox.maps.CameraState
import com.mapbox.maps.MapLoaded
import com.mapbox.maps.MapLoadedCallback
import com.mapbox.maps.MapView
import com.mapbox.maps.StyleLoaded
import com.mapbox.maps.StyleLoadedCallback

@Suppress("UNCHECKED_CAST", "IMPLICIT_CAST_TO_ANY", "UNUSED_ANONYMOUS_PARAMETER")
class CameraChangeListener private constructor(
    private val state: MutableState<Any?>,
    private val target: Any,
) : StyleLoadedCallback, MapLoadedCallback, CameraChangedCallback {

    /**
     * Either load event sets both mapLoaded and mapReady to true. Register this form only for load
     * events.
     */
    constructor(
        mapLoaded: MutableState<Boolean>,
        mapReady: MutableState<Boolean>,
    ) : this(mapLoaded as MutableState<Any?>, mapReady)

    /**
     * Only this form may handle camera changes, and each change copies the MapView's current
     * camera state into cameraState. Load events on this form fail its casts.
     */
    constructor(
        mapView: MapView,
        cameraState: MutableState<CameraState?>,
    ) : this(cameraState as MutableState<Any?>, mapView)

    override fun run(it: CameraChanged) {
        state.value = (target as MapView).mapboxMap.cameraState
    }

    override fun run(it: MapLoaded) {
        state.value = true
        (target as MutableState<Boolean>).value = true
    }

    override fun run(it: StyleLoaded) {
        state.value = true
        (target as MutableState<Boolean>).value = true
    }
}
