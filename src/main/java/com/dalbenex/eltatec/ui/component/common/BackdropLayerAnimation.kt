/*
 * Maps an animated progress value onto a graphics layer's scale, alpha and vertical offset, so one
 * instance can be passed wherever a graphics-layer block is expected and is re-evaluated as
 * progress changes.
 */
package com.dalbenex.eltatec.ui.component.common

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.ui.graphics.GraphicsLayerScope
import androidx.compose.ui.unit.dp

/** Variant 0 scales and fades in with progress; any other variant slides up and fades out. */
internal class BackdropLayerAnimation(
    private val progress: Animatable<Float, AnimationVector1D>,
    private val variant: Int
) : (GraphicsLayerScope) -> Unit {
    override fun invoke(layer: GraphicsLayerScope) {
        when (variant) {
            0 -> {
                // At progress 0 the layer is at 96% scale, and at 1 it is at full size; 0.5 gives
                // 0.98.
                layer.scaleX = 0.96f + 0.04f * progress.value
                layer.scaleY = layer.scaleX
                layer.alpha = progress.value
            }
            else -> {
                val offset = -(with(layer) { 64.dp.toPx() })
                layer.translationY = progress.value * offset
                // Clamped because the alpha must stay in range if progress overshoots past 1 or
                // below 0.
                layer.alpha = (1f - progress.value).coerceIn(0f, 1f)
            }
        }
    }
}
