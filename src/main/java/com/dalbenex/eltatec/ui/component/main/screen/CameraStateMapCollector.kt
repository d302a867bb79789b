/*
 * Wraps a camera-state collector so it can receive camera-change events, passing only each event's
 * camera state downstream.
 */
package com.dalbenex.eltatec.ui.component.main.screen

import com.mapbox.maps.CameraChanged
import com.mapbox.maps.CameraState
import kotlinx.coroutines.flow.FlowCollector

internal class CameraStateMapCollector(
    private val collector: FlowCollector<CameraState>,
) : FlowCollector<CameraChanged> {
    override suspend fun emit(value: CameraChanged) {
        collector.emit(value.cameraState)
    }
}
