/*
 * One function object serves as either a draw callback or a graphics-layer callback, chosen by
 * kind. The caller must pass a DrawScope when kind is 0 and a GraphicsLayerScope otherwise,
 * because invoke casts without checking and a mismatch throws ClassCastException. The theme
 * colours are read again on every call, so the gradient follows their current values.
 */
package com.dalbenex.eltatec.utils

import androidx.compose.runtime.State
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.GraphicsLayerScope
import androidx.compose.ui.graphics.drawscope.DrawScope
import com.dalbenex.eltatec.ui.component.theme.shimmerBaseColor
import com.dalbenex.eltatec.ui.component.theme.shimmerHighlightColor
import com.dalbenex.eltatec.ui.component.theme.shimmerMidColor

/**
 * Draw lambda shared by the shimmer modifiers.
 *
 * kind = 0 → draws a linear gradient sweep whose position follows the animated [progress] value.
 * any other kind → sets the graphics layer rotation from [progress], or 0 when it is null.
 */
class ShimmerDrawLambda(
    val kind: Int,
    val progress: State<Float>?,
) : (Any) -> Unit {
    override fun invoke(drawScope: Any) {
        when (kind) {
            0 -> {
                val scope = drawScope as DrawScope
                val base = shimmerBaseColor
                val mid = shimmerMidColor
                val highlight = shimmerHighlightColor
                // Kind 0 needs a non-null progress, because !! throws NullPointerException on
                // null.
                val t = progress!!.value
                // The gradient always spans 3000 px horizontally, and its start moves from −2000
                // at t = 0 to 1000 at t = 1. At t = 0.5 the start is −500, so the highlights at
                // stops 0.13 and 0.49 fall at −110 px and 970 px. Both ends of the stop list are
                // the base colour, so the default clamp tiling fills the rest of the rect with it.
                scope.drawRect(
                    brush =
                        Brush.linearGradient(
                            colorStops =
                                arrayOf(
                                    0.00f to base,
                                    0.06f to base,
                                    0.10f to mid,
                                    0.13f to highlight,
                                    0.16f to mid,
                                    0.20f to base,
                                    0.42f to base,
                                    0.46f to mid,
                                    0.49f to highlight,
                                    0.52f to mid,
                                    0.56f to base,
                                    1.00f to base,
                                ),
                            start = Offset((t * 3000f) - 2000f, 0f),
                            end = Offset((t * 3000f) + 1000f, 0f),
                        ),
                )
            }

            else -> {
                (drawScope as GraphicsLayerScope).rotationZ = progress?.value ?: 0f
            }
        }
    }
}
