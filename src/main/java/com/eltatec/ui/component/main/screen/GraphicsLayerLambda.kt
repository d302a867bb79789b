package com.eltatec.ui.component.main.screen

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.BlendMode
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.GraphicsLayerScope
import androidx.compose.ui.graphics.drawscope.ContentDrawScope
import androidx.compose.ui.unit.LayoutDirection

/**
 * Layer and draw blocks driven by one animated progress value:
 * kind 0 scales, kind 1 fades in while scaling up from 96%,
 * any other kind masks the drawn content with a sliding gradient.
 */
class GraphicsLayerLambda(
    val progress: Animatable<Float, AnimationVector1D>,
    val kind: Int,
) : (Any) -> Unit {
    override fun invoke(scope: Any) {
        // Each kind casts the scope to a fixed type, so a scope of the wrong type throws
        // ClassCastException.
        when (kind) {
            0 -> (scope as GraphicsLayerScope).run {
                val scale = progress.value
                scaleX = scale
                scaleY = scale
            }
            1 -> (scope as GraphicsLayerScope).run {
                alpha = progress.value
                // Maps progress 0..1 to scale 0.96..1.0.
                scaleX = 0.96f + progress.value * 0.04f
                scaleY = scaleX
            }
            else -> (scope as ContentDrawScope).run {
                // Content must be drawn first, because DstIn keeps only already-drawn pixels where
                // the mask is opaque.
                drawContent()
                // At progress 1 the mask would keep everything, so it is skipped.
                if (progress.value < 1f) {
                    // Scaling by 1.25 lets the trailing black stop, edge minus 0.25, reach 1
                    // exactly at progress 1. At progress 0.4, content stays opaque up to 0.25 and
                    // fades out by 0.5.
                    val edge = progress.value * 1.25f
                    val rtl = layoutDirection == LayoutDirection.Rtl
                    // Keeps the content left of the moving edge (right of it in RTL) and fades it out past the edge.
                    drawRect(
                        brush = Brush.linearGradient(
                            (edge - 0.25f).coerceIn(0f, 1f) to Color.Black,
                            edge.coerceIn(0f, 1f) to Color.Transparent,
                            start = Offset(
                                x = if (rtl) size.width else 0f,
                                y = 0f,
                            ),
                            end = Offset(
                                x = if (rtl) 0f else size.width,
                                y = size.height,
                            ),
                        ),
                        blendMode = BlendMode.DstIn,
                    )
                }
            }
        }
    }
}
