/*
 * Drives a graphicsLayer from one animated float. layerCount 0 shifts the layer horizontally, 1
 * fades it to 0.4 of the value, and any other count uses the value directly as alpha.
 */
package com.dalbenex.eltatec.ui.component.chat

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.ui.graphics.GraphicsLayerScope

/**
 * graphicsLayer 回调：按 layerCount 设置水平平移或透明度。
 */
class GraphicsLayerBlock(
    private val placeholderAnim: Animatable<Float, AnimationVector1D>,
    private val layerCount: Int,
) : Function1<GraphicsLayerScope, Unit> {
    override fun invoke(target: GraphicsLayerScope) {
        when (layerCount) {
            0 -> {
                // The value is treated as dp-like units, so 10 at density 2.5 moves the layer 25
                // px.
                target.translationX = placeholderAnim.value * target.density
            }

            1 -> {
                target.alpha = placeholderAnim.value * 0.4f
            }

            else -> {
                target.alpha = placeholderAnim.value
            }
        }
    }
}
