/*
 * Draw callback with two behaviours, chosen by which constructor is used. The (color, selected)
 * form draws a centred vertical line, dashed when selected. The (selected, color) form replaces
 * the content with a filled band over the middle half when selected, and otherwise draws the
 * content unchanged.
 */
package com.eltatec.ui.component.main.screen

import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.PathEffect
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.drawscope.ContentDrawScope
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.unit.dp
import com.dalbenex.eltatec.ui.component.theme.drawSquircleFill

class ItemOutlineDrawer private constructor(
    private val mode: Int,
    private val color: Color,
    private val selected: Boolean,
) : (DrawScope) -> Unit {
    // Canvas drawer: a centred vertical line, dashed when selected.
    constructor(color: Color, selected: Boolean) : this(1, color, selected)

    // Content drawer: fills the middle band when selected, otherwise draws the content.
    constructor(selected: Boolean, color: Color) : this(0, color, selected)

    override fun invoke(scope: DrawScope) {
        when (mode) {
            // Casts the scope to ContentDrawScope, so this mode needs a content-drawing scope; a
            // plain DrawScope fails the cast.
            0 -> with(scope as ContentDrawScope) {
                if (selected) {
                    // The band runs from 25% to 75% of the height, with a corner radius of 10% of
                    // the height. E.g. a height of 40 px gives top 10, height 20 and radius 4.
                    drawSquircleFill(
                        color = color,
                        topLeft = Offset(0f, size.height * 0.25f),
                        size = Size(width = size.width, height = size.height * 0.5f),
                        radius = size.height * 0.1f,
                    )
                } else {
                    drawContent()
                }
            }

            else -> with(scope) {
                val underlineWidth = 2.dp.toPx()
                // The line runs from 1 dp below the top to 1 dp above the bottom. The bottom end
                // is held at 1 dp or more, so on very short items it never ends above its start.
                val y = (size.height - 1.dp.toPx()).coerceAtLeast(1.dp.toPx())
                // With round caps, the 0.1 px dashes separated by 6 dp gaps draw as a row of dots.
                drawLine(
                    color = color,
                    start = Offset(size.width / 2f, 1.dp.toPx()),
                    end = Offset(size.width / 2f, y),
                    strokeWidth = underlineWidth,
                    cap = StrokeCap.Round,
                    pathEffect = if (selected) PathEffect.dashPathEffect(floatArrayOf(0.1f, 6.dp.toPx())) else null,
                )
            }
        }
    }
}
