/*
 * Wraps the bubble content in a Box whose graphics layer is set by a BaristaFadeLayer built from
 * the mode and the animated alpha and scale states. The expanded flag is handed to the content
 * unchanged.
 */
package com.dalbenex.eltatec.ui.component.main.screen

import androidx.compose.foundation.layout.Box
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.graphicsLayer
import com.dalbenex.eltatec.ui.component.common.barista.BaristaFadeLayer

/** Bubble content in a box whose graphics layer is driven by the given animation states. */
internal class PlanetCheckinBubblePlaceables(
    private val alphaState: State<Float>,
    private val mode: Float,
    private val scaleState: State<Float>,
    private val content: @Composable (Boolean) -> Unit,
    private val expanded: Boolean
) {

    @Composable
    operator fun invoke() {
        // Keyed on the two states and the mode, so the layer block is rebuilt only when one of
        // them changes. Changes to content or expanded do not rebuild it.
        val layerBlock = remember(alphaState, mode, scaleState) {
            BaristaFadeLayer(mode, alphaState, scaleState, 1)
        }
        // Top-start alignment with propagateMinConstraints false lets the content keep its own
        // measured size instead of being stretched to the box's minimum.
        Box(
            Modifier.graphicsLayer(layerBlock),
            contentAlignment = Alignment.TopStart,
            propagateMinConstraints = false
        ) {
            content(expanded)
        }
    }
}
