/*
 * Collects style-loaded events and, for each one, waits for the next finished render frame before
 * setting a shared ready flag. Because emit suspends during that wait, the upstream flow is held
 * back until a frame is finished.
 */
package com.dalbenex.eltatec.ui.component.main.screen

import androidx.compose.runtime.MutableState
import com.mapbox.maps.StyleLoaded
import com.mapbox.maps.extension.compose.MapState
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.first

class RenderFinishedCollector(
    private val mapState: MapState,
    private val readyFlag: MutableState<Boolean>,
) : FlowCollector<StyleLoaded> {

    suspend fun awaitRenderFinished() {
        // Suspends until the map reports a finished render frame
        mapState.renderFrameFinishedEvents.first()
        // This is set only after a frame has finished. Nothing in this class sets it back to
        // false.
        readyFlag.value = true
    }

    override suspend fun emit(value: StyleLoaded) {
        awaitRenderFinished()
    }
}
