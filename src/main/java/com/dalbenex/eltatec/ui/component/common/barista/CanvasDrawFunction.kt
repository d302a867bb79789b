/*
 * One function object either tests a time or session window against a stored Long, or paints a
 * small decoration in a packed color; kind picks the branch and the type the target is cast to.
 * Kinds 0 to 2 return a Boolean. Higher kinds cast the target to DrawScope, rebuild a Color from
 * the Long's bits and call one private helper that sizes itself from the canvas and density. A
 * target of the wrong type throws ClassCastException.
 */
package com.dalbenex.eltatec.ui.component.common.barista

import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.PathEffect
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.unit.dp
import com.dalbenex.eltatec.ui.component.debug.DebugAnimationSessionWindow
import com.eltatec.ui.component.main.screen.dottedLineHeight
import com.eltatec.ui.component.main.screen.smallGap

class CanvasDrawFunction(
    // A timestamp for kinds 0 to 2, the packed color value otherwise.
    val color: Long,
    val kind: Int,
) : (Any) -> Any {
    override fun invoke(target: Any): Any = when (kind) {
        // True once the target is at least 3000 below the stored value: 10_000 against 7_000 gives
        // exactly 3000, so true, while 7_001 gives false.
        0 -> color - (target as Long) >= 3000L
        // A window with no end time yields false; otherwise the result is true once the stored
        // value is at least 500_000_000 past that end.
        1 -> (target as DebugAnimationSessionWindow).endedAtNanos
            ?.let { endedAt -> color - endedAt >= 500_000_000L }
            ?: false
        // True when the stored value lies inside the window with both ends included; a missing end
        // leaves the window open above, so only the start is checked.
        2 -> (target as DebugAnimationSessionWindow).let { window ->
            !(color < window.startedAtNanos || (window.endedAtNanos?.let { endedAt -> color > endedAt } ?: false))
        }
        // The Long is taken as the Color's raw packed bits, not as an ARGB integer.
        3 -> (target as DrawScope).drawDottedBean(Color(color.toULong()))
        4 -> (target as DrawScope).drawQuietCandyLine(Color(color.toULong()))
        5 -> (target as DrawScope).drawReceiptStampLine(Color(color.toULong()))
        6 -> (target as DrawScope).drawRockTicket(Color(color.toULong()))
        7 -> (target as DrawScope).drawFriendSync(Color(color.toULong()))
        8 -> (target as DrawScope).drawWikiContentsHint(Color(color.toULong()))
        else -> (target as DrawScope).drawWaveDot(Color(color.toULong()))
    }
}

/** Draws a row of dots along the vertical center. */
private fun DrawScope.drawDottedBean(color: Color) {
    val radius = dottedLineHeight.toPx() / 2
    val spacing = smallGap.toPx()
    val centerY = size.height / 2
    // Starting at the radius keeps the first dot inside the left edge, and the loop stops before a
    // dot would cross the right edge: width 100, radius 2 and spacing 8 give centers 2, 10 … 98,
    // thirteen dots.
    var x = radius
    while (x <= size.width - radius) {
        drawCircle(color = color, radius = radius, center = Offset(x, centerY))
        x += spacing
    }
}

/** Draws a faint round line across the middle, as thick as the canvas is high. */
private fun DrawScope.drawQuietCandyLine(color: Color) {
    // Round caps reach half the stroke width past each end, so with the canvas height as width the
    // ends become half-circles beyond the left and right edges.
    drawLine(
        color = color.copy(alpha = 0.2f),
        start = Offset(0f, size.height / 2),
        end = Offset(size.width, size.height / 2),
        strokeWidth = size.height,
        cap = StrokeCap.Round,
    )
}

/** Draws a faint dotted line across the middle. */
private fun DrawScope.drawReceiptStampLine(color: Color) {
    // Each 1-pixel dash gets round caps 2dp wide, so the dashes show as dots spaced by the 8dp
    // gap.
    drawLine(
        color = color.copy(alpha = 0.28f),
        start = Offset(0f, size.height / 2),
        end = Offset(size.width, size.height / 2),
        strokeWidth = 2.dp.toPx(),
        cap = StrokeCap.Round,
        pathEffect = PathEffect.dashPathEffect(floatArrayOf(1f, 8.dp.toPx())),
    )
}

/** Draws an outer ring, a dashed inner ring and a horizontal bar through the center. */
private fun DrawScope.drawRockTicket(color: Color) {
    val ringWidth = 3.dp.toPx()
    val innerInset = 10.dp.toPx()
    val minDimension = size.minDimension
    // The radius is pulled in by half the ring width because a stroke is centered on its path,
    // which lets the ring's outer edge meet the shorter side.
    drawCircle(
        color = color,
        radius = minDimension / 2 - ringWidth / 2,
        style = Stroke(width = ringWidth),
    )
    val innerRadius = size.minDimension / 2 - innerInset
    val thinWidth = 1.dp.toPx()
    val dashEffect = PathEffect.dashPathEffect(floatArrayOf(3.dp.toPx(), 3.dp.toPx()))
    drawCircle(
        color = color,
        radius = innerRadius,
        style = Stroke(width = thinWidth, pathEffect = dashEffect),
    )
    // The bar runs from 22 to 78 percent of the width, the middle 56 percent.
    drawLine(
        color = color,
        start = Offset(size.width * 0.22f, size.height * 0.5f),
        end = Offset(size.width * 0.78f, size.height * 0.5f),
        strokeWidth = 1.dp.toPx(),
    )
}

/** Draws a colored bar above the canvas and a white bar below it. */
private fun DrawScope.drawFriendSync(color: Color) {
    val barSize = Size(2.dp.toPx(), size.height / 4)
    val gap = 4.dp.toPx()
    // A negative y puts the colored bar above the canvas: at height 40 px the bar is 10 px tall
    // and ends one gap above the top edge.
    val topBarOffset = Offset(center.x - barSize.width / 2, -gap - barSize.height)
    val topCorner = 1.dp.toPx()
    drawRoundRect(
        color = color,
        topLeft = topBarOffset,
        size = barSize,
        cornerRadius = CornerRadius(topCorner, topCorner),
    )
    // The white bar mirrors the top one, starting one gap below the bottom edge.
    val bottomBarOffset = Offset(center.x - barSize.width / 2, size.height + gap)
    val bottomCorner = 1.dp.toPx()
    drawRoundRect(
        color = Color.White,
        topLeft = bottomBarOffset,
        size = barSize,
        cornerRadius = CornerRadius(bottomCorner, bottomCorner),
    )
}

/** Draws a row of small dots along the bottom edge. */
private fun DrawScope.drawWikiContentsHint(color: Color) {
    val radius = 1.dp.toPx()
    val spacing = 6.dp.toPx()
    var x = radius
    while (x <= size.width - radius) {
        // Centering each dot one radius above the bottom makes it touch the bottom edge.
        drawCircle(color = color, radius = radius, center = Offset(x, size.height - radius))
        x += spacing
    }
}

/** Draws a filled circle centered in the canvas. */
private fun DrawScope.drawWaveDot(color: Color) {
    val minDimension = size.minDimension
    // Half the shorter side as the radius makes the circle touch the nearer pair of edges.
    drawCircle(
        color = color,
        radius = minDimension / 2,
        center = Offset(size.width / 2, size.height / 2),
    )
}
