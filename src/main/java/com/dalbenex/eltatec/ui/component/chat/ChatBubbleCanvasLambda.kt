/*
 * Serves as one of two callbacks, chosen by the constructor used. Mode 0 draws a vertical wavy
 * line down a canvas; its amplitude shrinks as gesture progress goes from 0 to 1. Mode 1 turns an
 * x position into an integer offset shifted 24dp to the left.
 */
package com.dalbenex.eltatec.ui.component.chat

import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.dp
import kotlin.math.PI
import kotlin.math.roundToInt
import kotlin.math.sin

class ChatBubbleCanvasLambda : (Any?) -> Any? {
    private val mode: Int
    private val density: Density
    private val gestureProgress: Float

    // Draws the wave line on a canvas.
    constructor(density: Density, gestureProgress: Float) {
        mode = 0
        this.density = density
        this.gestureProgress = gestureProgress
    }

    // Computes an offset 24dp left of the given x position.
    constructor(offsetX: Float, density: Density) {
        mode = 1
        // In mode 1 the gesture progress field holds the x position instead.
        this.gestureProgress = offsetX
        this.density = density
    }

    override fun invoke(p1: Any?): Any? {
        if (mode != 0) {
            val offsetPx = with(density) { 24.dp.toPx() }
            return IntOffset((gestureProgress - offsetPx).roundToInt(), 0)
        }
        // Mode 0 requires a DrawScope argument; any other value fails the cast.
        val it = p1 as DrawScope
        val strokeWidth = with(it) { 1.25.dp.toPx() }
        val outerHeight = it.size.height
        // Keeps two stroke widths clear so the rounded stroke is not clipped.
        val inset = strokeWidth * 2f
        val height = (outerHeight - inset).coerceAtLeast(0f)
        // Half of this width is the wave's resting x, so the line sits near the middle of a 14dp
        // strip.
        val xCenter = with(it) { 14.dp.toPx() } - inset
        val wavePath = Path().apply {
            // The start point equals the first computed point's x, because the weight is 0 at y =
            // 0, leaving x at the resting position.
            moveTo(xCenter / 2f + strokeWidth, strokeWidth)
            var y = 0f
            // Each step advances one dp in pixels; the last step is clamped so the path ends
            // exactly at the bottom, and a zero height draws no segments.
            while (y < height) {
                y = (y + density.density).coerceAtMost(height)
                val y0 = y / density.density
                val total = height / density.density
                val margin = xCenter / density.density
                // The weight rises from 0 at each end to 1 once 8dp inside, e.g. 4dp from an end
                // gives 0.5, which the easing turns into 0.5.
                val curveWeight = (minOf(y0, total - y0) / 8f).coerceIn(0f, 1f)
                // The swing on each side is half the strip, the wave repeats every 12dp, and
                // progress 1 leaves a straight line at this resting x.
                val amount = margin / 2f
                // Smoothstep easing of the wave amplitude towards both ends.
                val baseX = (3f - 2f * curveWeight) * ((1f - gestureProgress.coerceIn(0f, 1f)) * amount * curveWeight * curveWeight) * sin(2f * PI.toFloat() * y0 / 12f) + amount
                lineTo(strokeWidth + baseX * density.density, strokeWidth + y)
            }
        }
        it.drawPath(
            path = wavePath,
            color = ChatAppearance.secondary,
            style = Stroke(
                width = with(it) { 2.5.dp.toPx() },
                cap = StrokeCap.Round,
            ),
        )
        return Unit
    }
}
