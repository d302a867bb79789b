/*
 * Draws the bottom panel material from the graphics layer and current offset, feeding the
 * surface's global coordinates to a tracker on every layout.
 */
package com.dalbenex.eltatec.ui.component.chat

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.layer.GraphicsLayer
import androidx.compose.ui.layout.LayoutCoordinates
import androidx.compose.ui.layout.onGloballyPositioned

/** 하단 패널 표면의 위치를 추적하면서 패널 머티리얼을 그립니다. */
internal class ChatBottomPanelDragLayer(
    private val layer: GraphicsLayer,
    private val offsetState: MutableState<Offset?>,
    private val firstCoordinates: MutableState<LayoutCoordinates?>,
    private val secondCoordinates: MutableState<LayoutCoordinates?>
) {
    @Composable
    operator fun invoke(surfaceModifier: Modifier) {
        // Remembered without keys, so one tracker instance is kept across recompositions even if
        // different state objects are later passed to this class.
        val boundsTracker =
            remember {
                CoordinatesTracker(firstCoordinates, secondCoordinates, offsetState, 0)
            }
        // Read during composition, so offset changes recompose the material.
        val resolvedOffset = offsetState.value
        val resolvedSurfaceModifier = surfaceModifier.onGloballyPositioned(boundsTracker)
        ChatBottomPanelMaterial(layer, resolvedOffset, resolvedSurfaceModifier)
    }
}
