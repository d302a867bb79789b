/*
 * Maps two animated float states onto a graphics layer, and variant picks the mapping. Variant 0
 * fades the layer and scales it from the bottom, variant 1 scales and rotates it, and any other
 * variant multiplies the two states into an opacity. The states are read inside the block, so each
 * pass uses their current values.
 */
package com.eltatec.ui.component.main.screen

import androidx.compose.runtime.State
import androidx.compose.ui.graphics.GraphicsLayerScope
import androidx.compose.ui.graphics.TransformOrigin

class PlanetGraphicsLayerAnimator(
    val variant: Int,
    val firstState: State<Float>,
    val secondState: State<Float>,
) : (GraphicsLayerScope) -> Unit {
    override fun invoke(scope: GraphicsLayerScope) {
        when (variant) {
            0 -> {
                scope.alpha = firstState.value
                scope.scaleX = secondState.value
                scope.scaleY = secondState.value
                scope.transformOrigin = TransformOrigin(0.5f, 1f)
            }
            1 -> {
                scope.scaleX = firstState.value
                scope.scaleY = firstState.value
                // No transform origin is set here, so the layer rotates by this many degrees
                // around the default center.
                scope.rotationZ = secondState.value
            }
            else -> {
                // Example: first 0.5 and second 0.8 give alpha 0.4.
                val fraction = firstState.value
                scope.alpha = secondState.value * fraction
            }
        }
    }
}
