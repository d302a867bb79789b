package com.eltatec.ui.component.main.screen

import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import com.mapbox.maps.CameraChanged
import com.mapbox.maps.CameraChangedCallback

/**
 * 相机变化回调：每次变化都以构造时捕获的参数调用 [updateAvatarPuckPlacement]。
 */
class PlanetCameraCallback(
    private val animate: Boolean,
    private val latitude: Double,
    private val longitude: Double,
    private val zoom: Float,
    private val pitch: Float,
    private val centerState: MutableState<Any?>,
    private val zoomState: MutableState<Any?>,
    private val visibleState: State<Any?>,
    private val bearingState: MutableFloatState,
    private val readyState: State<Any?>,
) : CameraChangedCallback {
    /**
     * Every argument was captured at construction, and the camera event itself is never read. Only
     * the passed states can reflect later changes.
     */
    override fun run(p1: CameraChanged) {
        updateAvatarPuckPlacement(
            animate = animate,
            latitude = latitude,
            longitude = longitude,
            zoom = zoom,
            pitch = pitch,
            centerState = centerState,
            zoomState = zoomState,
            visibleState = visibleState,
            bearingState = bearingState,
            readyState = readyState,
        )
    }
}
