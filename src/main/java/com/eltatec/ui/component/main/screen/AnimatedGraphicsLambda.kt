/*
 * Applies animation values to Compose graphics layers and drawing, choosing the behavior by
 * `kind`. Kinds 0, 2 and 3 set alpha, scale or translation on a graphics layer. Kind 1 draws a
 * diagonal shine across the content, and any other kind returns a pixel offset. Each call reads
 * `animatedValue.value` at that moment, while `fraction` stays fixed from construction. `p1` is
 * cast to the scope type the kind expects, so a mismatched argument throws `ClassCastException`.
 */
package com.eltatec.ui.component.main.screen

import androidx.compose.animation.core.Animatable
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.BlendMode
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.GraphicsLayerScope
import androidx.compose.ui.graphics.Paint
import androidx.compose.ui.graphics.drawscope.ContentDrawScope
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.LayoutDirection

import kotlin.math.atan2
import kotlin.math.cos
import kotlin.math.pow
import kotlin.math.roundToInt
import kotlin.math.sin

class AnimatedGraphicsLambda(
    val fraction: Float,
    val animatedValue: Animatable<Float, *>,
    val kind: Int,
) : (Any?) -> Any? {
    /**
     * Takes the same three values in a different order and forwards them unchanged to the primary
     * constructor.
     */
    constructor(animatedValue: Animatable<Float, *>, fraction: Float, kind: Int) : this(fraction, animatedValue, kind)

    override fun invoke(p1: Any?): Any? = when (kind) {
        0 -> {
            val scope = (p1 as GraphicsLayerScope)
            // The clamped `fraction` caps the opacity the animation can reach. For example,
            // fraction 0.5 with value 1 gives alpha 0.5.
            val visibility = (fraction.coerceIn(0.0f, 1.0f) * animatedValue.value)
            scope.alpha = visibility
            // Maps visibility 0..1 onto scale 0.88..1.0, so the layer grows slightly as it fades
            // in. For example, visibility 0.5 gives scale 0.94.
            val scale = (visibility * 0.12f + 0.88f)
            scope.scaleX = scale
            scope.scaleY = scale
            Unit
        }
        1 -> {
            val scope = (p1 as ContentDrawScope)
            val progress = animatedValue.value
            // The shine is drawn only while progress is strictly between 0 and 1. At either end
            // the content is drawn alone.
            if (!(progress <= 0.0f) && !(progress >= 1.0f)) {
                with(scope) {
                    // The offscreen layer makes `SrcAtop` paint the shine only over pixels the
                    // content drew. The matching restore comes after the band is drawn.
                    drawContext.canvas.saveLayer(Rect(Offset.Zero, size), Paint())
                    drawContent()
                    // Diagonal shine band swept across the content, mirrored for RTL layouts
                    val angle = atan2(size.height, size.width)
                    // This is the rectangle's extent along its diagonal. For a 100×100 box the
                    // angle is 45°, giving about 141.4 for both length and height.
                    val bandLength = (size.height * sin(angle) + size.width * cos(angle))
                    val bandHeight = (size.width * sin(angle) + size.height * cos(angle))
                    val bandWidth = (bandLength * 2.0f)
                    // At progress 0 the band spans from center.x minus twice bandLength up to
                    // center.x. At progress 1 it spans from center.x up to center.x plus twice
                    // bandLength.
                    val bandLeft = (bandLength * progress * 2.0f + (center.x - bandWidth))
                    val bandTop = (center.y - bandHeight / 2.0f)
                    // `sin` takes radians, so over 0..1 it rises to about 0.84, and the peak stays
                    // below 0.8 × 0.84 × fraction.
                    val peakAlpha = (sin(progress) * 0.8f * fraction)
                    // The factor 1 − p⁸ stays near 1 for most of the sweep and falls to 0 at the
                    // end. For example, p = 0.5 gives about 0.996.
                    val shineAlpha = ((1.0f - progress.pow(8)) * peakAlpha)
                    // Sixteen stops with alpha sin²(0.2·i) give a bell-shaped band. It is
                    // transparent at stop 0, brightest near stop 8, and about 2% of full at stop
                    // 15.
                    val colors = (0..15).map { index ->
                        Color.White.copy(alpha = sin(index * 0.2f).pow(2) * shineAlpha)
                    }
                    val isRtl = layoutDirection == LayoutDirection.Rtl
                    val start = Offset(bandLeft, center.y)
                    val end = Offset(bandLeft + bandWidth, center.y)
                    // Converts radians to degrees and flips the sign in RTL so the band tilts the
                    // mirrored way.
                    val rotation = (angle * 180.0f / 3.1415927f * (if (isRtl) -1.0f else 1.0f))
                    val pivot = center
                    val canvasContext = drawContext
                    val previousSize = canvasContext.size
                    canvasContext.canvas.save()
                    try {
                        canvasContext.transform.rotate(rotation, pivot)
                        if (isRtl) {
                            // In RTL every x coordinate is reflected across the width and the
                            // colors are reversed, so the gradient matches the mirrored geometry.
                            drawRect(
                                Brush.linearGradient(
                                    colors.reversed(),
                                    Offset(size.width - end.x, center.y),
                                    Offset(size.width - start.x, center.y),
                                ),
                                Offset(size.width - bandLeft - bandWidth, bandTop),
                                Size(bandWidth, bandHeight),
                                blendMode = BlendMode.SrcAtop,
                            )
                        } else {
                            drawRect(
                                Brush.linearGradient(colors, start, end),
                                Offset(bandLeft, bandTop),
                                Size(bandWidth, bandHeight),
                                blendMode = BlendMode.SrcAtop,
                            )
                        }
                    } finally {
                        // Runs in `finally` so the rotation and the draw-context size are undone
                        // even if drawing throws.
                        canvasContext.canvas.restore()
                        canvasContext.size = previousSize
                    }
                    // Pops the layer saved before `drawContent`, compositing the shine onto the
                    // content.
                    drawContext.canvas.restore()
                }
            } else {
                scope.drawContent()
            }
            Unit
        }
        2 -> {
            val scope = (p1 as GraphicsLayerScope)
            // Scale follows the animation directly, while opacity is fixed by `fraction`.
            scope.scaleX = animatedValue.value
            scope.scaleY = animatedValue.value
            scope.alpha = fraction
            Unit
        }
        3 -> {
            val scope = (p1 as GraphicsLayerScope)
            // Opacity falls from 1 at fraction 0 to 0 at fraction 0.5 and stays at 0 after that.
            // For example, fraction 0.25 gives 0.5.
            scope.alpha = (1.0f - fraction * 2.0f).coerceIn(0.0f, 1.0f)
            // The layer shifts by one sixteenth of the animated value.
            scope.translationX = (animatedValue.value * 0.0625f)
            Unit
        }
        else -> {
            val density = (p1 as Density)
            // Treats `fraction` as a dp inset. For example, 8 dp at density 2 is 16 px, and with
            // value 10.4 the result is (26, 16).
            val inset = with(density) { Dp(fraction).roundToPx() }
            val offsetX = (animatedValue.value.roundToInt() + inset)
            IntOffset(offsetX, with(density) { Dp(fraction).roundToPx() })
        }
    }

}
