/*
 * Presents a camera-change flow as a camera-state flow: each collection collects the source once,
 * mapping every event through CameraStateMapCollector.
 */
package com.dalbenex.eltatec.ui.component.main.screen

import com.mapbox.maps.CameraChanged
import com.mapbox.maps.CameraState
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

private class CameraStateMappedFlow(
    private val source: Flow<CameraChanged>,
) : Flow<CameraState> {
    override suspend fun collect(collector: FlowCollector<CameraState>) {
        source.collect(CameraStateMapCollector(collector))
    }
}
