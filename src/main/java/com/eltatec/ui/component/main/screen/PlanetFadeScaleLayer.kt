/*
 * Each time Compose runs the layer block, this sets the layer's opacity, hands the offset to
 * applyBlurEffect, and scales the layer evenly on both axes.
 */
package com.eltatec.ui.component.main.screen

import androidx.compose.ui.graphics.GraphicsLayerScope
import androidx.compose.ui.graphics.TransformOrigin

/** Fades and scales a planet layer around its bottom center. */
class PlanetFadeScaleLayer(
    val alpha: Float,
    val offset: Float,
    val scale: Float,
    val variant: Int,
) : (GraphicsLayerScope) -> Unit {
    override fun invoke(scope: GraphicsLayerScope) {
        scope.alpha = alpha
        scope.applyBlurEffect(offset)
        scope.scaleX = scale
        scope.scaleY = scale
        // (0.5, 1) is the horizontal center of the bottom edge, so scaling shrinks the layer
        // toward its base and it grows upward from there.
        scope.transformOrigin = TransformOrigin(0.5f, 1f)
    }
}
