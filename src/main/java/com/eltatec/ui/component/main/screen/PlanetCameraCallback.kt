/*
 * Adapts Mapbox camera-change events to updateAvatarPuckPlacement, so the avatar puck is placed
 * again each time the camera moves. The flag and pixel values are fixed when the callback is
 * built, so a new padding or puck size needs a new instance, while the State holders are passed on
 * as objects.
 */
package com.eltatec.ui.component.main.screen

import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import com.mapbox.maps.CameraChanged
import com.mapbox.maps.CameraChangedCallback
import com.mapbox.maps.MapView
import com.dalbenex.eltatec.location.AppLocationState

/**
 * 相机变化回调：每次变化都以构造时捕获的参数调用 [updateAvatarPuckPlacement]。
 */
class PlanetCameraCallback(
    private val trackingEnabled: Boolean,
    private val topPadding: Double,
    private val bottomPadding: Double,
    private val puckSizePx: Float,
    private val markerOffsetPx: Float,
    private val avatarPuckPlacement: MutableState<AvatarPuckPlacement?>,
    private val mapViewState: MutableState<MapView?>,
    private val locationState: State<AppLocationState>,
    private val avatarPuckBearingDeg: MutableFloatState,
    private val mapLeftInset: State<Int>,
) : CameraChangedCallback {
    /**
     * The CameraChanged event itself is not read; only the values captured at construction reach
     * the update.
     */
    override fun run(p1: CameraChanged) {
        updateAvatarPuckPlacement(
            trackingEnabled,
            topPadding,
            bottomPadding,
            puckSizePx,
            markerOffsetPx,
            avatarPuckPlacement,
            mapViewState,
            locationState,
            avatarPuckBearingDeg,
            mapLeftInset,
        )
    }
}
