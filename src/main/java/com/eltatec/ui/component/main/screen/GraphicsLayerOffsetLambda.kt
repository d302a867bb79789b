/*
 * Sets a graphics layer's horizontal translation to 32 dp converted to pixels, plus offsetState
 * and the fixed offset, with the state read each time the block runs. Every kind computes the same
 * value.
 */
package com.eltatec.ui.component.main.screen

import androidx.compose.runtime.MutableFloatState
import androidx.compose.ui.graphics.GraphicsLayerScope
import androidx.compose.ui.unit.Density

class GraphicsLayerOffsetLambda(
    val offset: Int,
    val density: Density,
    val offsetState: MutableFloatState,
    val kind: Int,
) : (GraphicsLayerScope) -> Unit {
    override fun invoke(graphicsLayerScope: GraphicsLayerScope) {
        when (kind) {
            0 -> {
                // Example: density 2.0, state 10 and offset 5 give 64 + 15 = 79 px.
                val f = offsetState.floatValue + offset
                graphicsLayerScope.translationX = density.density * 32 + f
            }
            1 -> {
                val f = offsetState.floatValue + offset
                graphicsLayerScope.translationX = density.density * 32 + f
            }
            else -> {
                val f = offsetState.floatValue + offset
                graphicsLayerScope.translationX = density.density * 32 + f
            }
        }
    }
}
