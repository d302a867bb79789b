/*
 * Builds the app's corner shapes and draws smoothed rounded rectangles ("squircles"). The shape
 * values are built through createSquircleShape, which wraps Dp radii as CornerSize values for
 * SquircleShape. Path.addSquircle traces the outline: it walks the four corners clockwise, asks
 * SquircleCorner.create to solve each requested radius against half the rectangle's smaller side,
 * and joins the solved curves with straight edges. drawSquircle and drawSquircleFill use that path
 * for direct Canvas drawing with one radius for all corners.
 */
package com.dalbenex.eltatec.ui.component.theme

import androidx.compose.foundation.shape.CornerSize
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Shapes
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.DrawStyle
import androidx.compose.ui.graphics.drawscope.Fill
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import kotlin.math.atan2

/**
 * The Material shape scale uses squircle corners at every size, and medium and large share the
 * card radius.
 */
val shapes = Shapes(
    extraSmall = createSquircleShape(4.dp),
    small = createSquircleShape(FcRadii.control),
    medium = createSquircleShape(FcRadii.card),
    large = createSquircleShape(FcRadii.card),
    extraLarge = createSquircleShape(28.dp),
)
val cardShape = createSquircleShape(FcRadii.card)
/**
 * Fifty percent of the smaller side on every corner gives fully round ends.
 */
val pillShape = RoundedCornerShape(percent = 50)
/**
 * CornerSize with an Int is a percentage of the shape's smaller side, so a 56 px avatar gets 14 px
 * corners.
 */
val avatarSquircleShape = run {
    val corner = CornerSize(25)
    SquircleShape(corner, corner, corner, corner)
}

// Corner radius scales with the shape: 3/14 of its smaller side.
val avatarInnerSquircleShape = run {
    val corner = object : CornerSize {
        // For example, a 56 px shape gets 12 px corners.
        override fun toPx(shapeSize: Size, density: Density): Float = shapeSize.minDimension * 3f / 14f
    }
    SquircleShape(corner, corner, corner, corner)
}
fun createSquircleShape(radius: Dp): SquircleShape {
    val corner = CornerSize(radius)
    return SquircleShape(corner, corner, corner, corner)
}
/**
 * The arguments follow SquircleShape's constructor order, clockwise from the top-left.
 */
fun createSquircleShape(
    topStart: Dp,
    topEnd: Dp,
    bottomEnd: Dp,
    bottomStart: Dp,
): SquircleShape {
    return SquircleShape(CornerSize(topStart), CornerSize(topEnd), CornerSize(bottomEnd), CornerSize(bottomStart))
}
/**
 * Both bottom corners are zero, so only the top edge is rounded.
 */
fun createTopSquircleShape(
    topStart: Dp,
    topEnd: Dp,
): SquircleShape {
    return createSquircleShape(topStart, topEnd, 0.dp, 0.dp)
}

// Traces a smoothed rounded rectangle clockwise, starting on the top edge after the top-left corner.
fun Path.addSquircle(
    rect: Rect,
    topStart: Float,
    topEnd: Float,
    bottomEnd: Float,
    bottomStart: Float,
) {
    // An empty or inverted rectangle adds nothing to the path, not even a moveTo.
    if (rect.width <= 0f || rect.height <= 0f) {
        return
    }
    // Each corner is solved against this cap; for a 100 by 40 rectangle it is 20.
    val maxRadius = minOf(rect.width, rect.height) / 2f
    // The list order is the clockwise drawing order. Each frame holds a corner's radius, its
    // corner point and its own sign values, so one loop body can place points for all four
    // corners.
    val corners = listOf(
        CornerFrame(topEnd, rect.right, rect.top, 1f, 0f, 0f, 1f),
        CornerFrame(bottomEnd, rect.right, rect.bottom, 0f, 1f, -1f, 0f),
        CornerFrame(bottomStart, rect.left, rect.bottom, -1f, 0f, 0f, -1f),
        CornerFrame(topStart, rect.left, rect.top, 0f, -1f, 1f, 0f),
    )
    // The start uses the solved topStart value, the same corner the loop finishes with, so close()
    // joins the last corner back to this point.
    moveTo(rect.left + SquircleCorner.create(topStart, maxRadius).p, rect.top)
    corners.forEach { corner ->
        val solved = SquircleCorner.create(corner.radius, maxRadius)
        lineTo(
            corner.pointX(solved.p, 0f),
            corner.pointY(solved.p, 0f),
        )
        // A zero solved value adds no curve or arc, so the corner is only a line join.
        if (solved.p > 0f) {
            // The first cubic ends at this distance, the arc starts there, and the closing cubic
            // measures its offsets from it.
            val straightFillet = solved.d + solved.arc
            cubicTo(
                corner.pointX(solved.p - solved.a, 0f),
                corner.pointY(solved.p - solved.a, 0f),
                corner.pointX(solved.p - solved.a - solved.b, 0f),
                corner.pointY(solved.p - solved.a - solved.b, 0f),
                corner.pointX(straightFillet, solved.d),
                corner.pointY(straightFillet, solved.d),
            )
            // Without a positive sweep, the two cubics meet directly.
            if (solved.arcDegrees > 0f) {
                val centerX = corner.pointX(solved.radius, solved.radius)
                val centerY = corner.pointY(solved.radius, solved.radius)
                // The start angle is taken from the point where the cubic ended, relative to the
                // arc centre. This makes arcTo begin at the current point instead of drawing a
                // joining line first.
                val startAngle = Math.toDegrees(
                    atan2(
                        (corner.pointY(straightFillet, solved.d) - centerY).toDouble(),
                        (corner.pointX(straightFillet, solved.d) - centerX).toDouble(),
                    ),
                ).toFloat()
                arcTo(
                    rect = Rect(Offset(centerX, centerY), solved.radius),
                    startAngleDegrees = startAngle,
                    sweepAngleDegrees = solved.arcDegrees,
                    forceMoveTo = false,
                )
            }
            // Mirrors the first cubic and ends on the next edge at the solved distance from the
            // corner.
            cubicTo(
                corner.pointX(0f, straightFillet + solved.c),
                corner.pointY(0f, straightFillet + solved.c),
                corner.pointX(0f, straightFillet + solved.b + solved.c),
                corner.pointY(0f, straightFillet + solved.b + solved.c),
                corner.pointX(0f, solved.p),
                corner.pointY(0f, solved.p),
            )
        }
    }
    close()
}
fun DrawScope.drawSquircle(
    color: Color,
    topLeft: Offset,
    size: Size,
    radius: Float,
    style: DrawStyle,
) {
    // A new path is built on every call.
    val path = Path().apply {
        addSquircle(
            rect = Rect(topLeft, size),
            topStart = radius,
            topEnd = radius,
            bottomEnd = radius,
            bottomStart = radius,
        )
    }
    drawPath(path, color, style = style)
}
fun DrawScope.drawSquircleFill(
    color: Color,
    topLeft: Offset,
    size: Size,
    radius: Float,
) {
    drawSquircle(color, topLeft, size, radius, Fill)
}
