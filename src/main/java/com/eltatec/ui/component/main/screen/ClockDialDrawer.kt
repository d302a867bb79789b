/*
 * Draws a dial that scrolls with a float progress value. Each tick within tickCount steps of the
 * rounded progress is placed on a circle, so the progress value itself always lands at the 45°
 * position. Ticks fade and shorten with their distance from that point. Major ticks also get text
 * labels, drawn through the native canvas. A pointer is drawn last, along that same 45° direction,
 * so it sits on top of the ticks; progress and followEnabled are re-read on every draw.
 */
package com.eltatec.ui.component.main.screen

import android.graphics.Paint
import android.graphics.Typeface
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.nativeCanvas
import androidx.compose.ui.graphics.toArgb
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlin.math.abs
import kotlin.math.cos
import kotlin.math.roundToInt
import kotlin.math.sin

/**
 * Draws the dial's ticks and labels around the current progress value, followed by the fixed pointer.
 */
class ClockDialDrawer(
    private val tickCount: Int,
    private val tickSpacing: Float,
    private val tickColor: Color,
    private val labelStep: Int,
    private val useNumerals: Boolean,
    private val progress: MutableFloatState,
    private val followEnabled: MutableState<Boolean>,
) : (DrawScope) -> Unit {
    override fun invoke(scope: DrawScope) = with(scope) {
        val center = Offset(80.dp.toPx(), 96.dp.toPx())
        val labelPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            textSize = 20.sp.toPx()
            typeface = Typeface.create("sans-serif-medium", Typeface.NORMAL)
            textAlign = Paint.Align.CENTER
        }
        // Covers the rounded progress plus or minus tickCount, so progress 7.4 with tickCount 3
        // draws steps 4 through 10.
        for (step in (progress.floatValue.roundToInt() - tickCount)..(tickCount + progress.floatValue.roundToInt())) {
            // Signed distance from progress; for step 7 at progress 7.4 this is -0.4, which turns
            // the tick back by 0.4 * tickSpacing.
            val fraction = step - progress.floatValue
            // Ticks are rotated by a 45° offset.
            val angle = 0.7853982f + fraction * tickSpacing
            val direction = Offset(cos(angle), sin(angle))
            // Emphasis is 1 exactly at progress and falls linearly to 0 one step away, staying 0
            // beyond that; fraction -0.4 gives 0.6.
            val alpha = (1f - abs(fraction)).coerceAtLeast(0f)
            // In follow mode every tick is major and labelled; otherwise only multiples of 5 are,
            // and mod keeps negative steps such as -5 counted.
            val isMajor = followEnabled.value || step.mod(5) == 0
            val minTickLength = if (isMajor) 12f else 6f
            // Grows from the minimum length at emphasis 0 to 18 at emphasis 1; a minor tick at 0.6
            // gets 12 * 0.6 + 6 = 13.2.
            val tickLength = (18f - minTickLength) * alpha + minTickLength
            // Ticks reach inward from radius 146dp, and their alpha runs from a base of 0.45
            // (major) or 0.18 (minor) up to 1 at full emphasis.
            scope.drawLine(
                color = tickColor.copy(
                    alpha = (if (isMajor) 0.55f else 0.82f) * alpha + (if (isMajor) 0.45f else 0.18f),
                ),
                start = center + direction * (146.dp.toPx() - tickLength.dp.toPx()),
                end = center + direction * 146.dp.toPx(),
                strokeWidth = (alpha * 2f + 2f).dp.toPx(),
                cap = StrokeCap.Round,
            )
            if (isMajor) {
                // mod wraps any step, negative included, into 0 until labelStep.
                val labelValue = step.mod(labelStep)
                val label = if (followEnabled.value && useNumerals) {
                    // Turns 0 into 12 and keeps 1 to 11, so 0 gives (0 + 11) % 12 + 1 = 12.
                    val hour = (labelValue + 11) % 12 + 1
                    hour.toString()
                } else {
                    // Single-digit values get a leading space so labels keep a two-character
                    // width.
                    labelValue.toString().padStart(2)
                }
                labelPaint.color = tickColor.copy(alpha = alpha * 0.55f + 0.45f).toArgb()
                val labelCenter = center + direction * 166.dp.toPx()
                scope.drawContext.canvas.nativeCanvas.drawText(
                    label,
                    labelCenter.x,
                    labelCenter.y - (labelPaint.descent() + labelPaint.ascent()) / 2f,
                    labelPaint,
                )
            }
        }
        // Shorter and thicker in follow mode: 64dp long and 5dp wide, against 100dp and 3dp
        // otherwise.
        scope.drawLine(
            color = tickColor,
            start = center,
            end = center + Offset(0.7071f, 0.7071f) * (if (followEnabled.value) 64 else 100).dp.toPx(),
            strokeWidth = (if (followEnabled.value) 5 else 3).dp.toPx(),
            cap = StrokeCap.Round,
        )
    }

}
