/*
 * Emits a map view's current camera state once into the receiving flow collector.
 */
package com.dalbenex.eltatec.ui.component.main.screen

import com.mapbox.maps.CameraState
import com.mapbox.maps.MapView
import kotlinx.coroutines.flow.FlowCollector

private suspend fun FlowCollector<CameraState>.emitCameraState(
    currentMapView: MapView,
) {
    emit(currentMapView.mapboxMap.cameraState)
}
