/*
 * Draws a vertical connector line down a column of the given width, either solid or dotted. It
 * draws nothing when visible is false.
 */
package com.eltatec.ui.component.main.screen

import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.PathEffect
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

private class BehindLineDrawer(
    private val visible: Boolean,
    private val color: Color,
    private val width: Dp,
    private val dashed: Boolean,
) : (DrawScope) -> Unit {
    override fun invoke(scope: DrawScope) = with(scope) {
        if (visible) {
            // The x position is half the width, so the 2dp stroke is centred in the column; for
            // example, a width of 24dp draws the line at 12dp. When dashed, intervals of 0.1px on
            // and 6dp off with a round cap render each dash as a 2dp dot.
            drawLine(
                color = color,
                start = Offset(width.toPx() / 2f, 0f),
                end = Offset(width.toPx() / 2f, size.height),
                strokeWidth = 2.dp.toPx(),
                cap = if (dashed) StrokeCap.Round else StrokeCap.Butt,
                pathEffect = if (dashed) PathEffect.dashPathEffect(floatArrayOf(0.1f, 6.dp.toPx()), 0f) else null,
            )
        }
    }
}
