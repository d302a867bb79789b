/*
 * Draws an outlined badge into a DrawScope. A thin squircle frame is drawn in the shadow color.
 * Then one corner path, built for the top-left corner, is stroked four times under ±1 scales about
 * the center, so it lands in every corner. Sizes come from fixed dp values clamped to half the
 * smaller side, and small boxes skip the corner ornament.
 */
package com.dalbenex.eltatec.ui.component.main

import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.StrokeJoin
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.drawscope.withTransform
import androidx.compose.ui.unit.dp
import com.dalbenex.eltatec.ui.component.theme.drawSquircle

/**
 * Outlined badge: a squircle frame inset by 4dp, drawn with the shared [drawSquircle] drawer,
 * plus a rounded corner ornament that is mirrored into all four corners when the corner
 * radius leaves room for it. Both colors are packed [Color] values.
 */
class OutlinedBadgeDrawer(
    private val shadowColor: Long,
    private val strokeColor: Long
) : (DrawScope) -> Unit {
    override fun invoke(
        scope: DrawScope
    ) {
        with(scope) {
            // Colors arrive as packed Long values and are rebuilt from their unsigned bits.
            val outline = Color(strokeColor.toULong())
            val marker = 4.dp.toPx()
            val squircleInset = Offset(marker, marker)
            val squircleSize = Size(scope.size.width - (marker * 2f), scope.size.height - (marker * 2f))
            val squircleRadius = 8.dp.toPx()
            scope.drawSquircle(
                Color(shadowColor.toULong()),
                squircleInset,
                squircleSize,
                squircleRadius,
                Stroke(width = 1.dp.toPx())
            )
            val gap = 12.dp.toPx()
            // Half the smaller side bounds both the corner radius and the arm length. On a 40dp
            // square, gap stays 12dp and cutoutSize drops from 28dp to 20dp.
            val maxGap = (scope.size.minDimension / 2f)
            val clampedGap = minOf(gap, maxGap)
            val cutoutSize = minOf(28.dp.toPx(), scope.size.minDimension / 2f)
            // The corner cannot clear the 4dp inset once the smaller side is 8dp or less, so only
            // the frame is drawn.
            if (clampedGap <= marker) {
                return
            }
            val top = marker
            val left = marker
            val bottomRight = clampedGap
            val path = Path().apply {
                moveTo(left, cutoutSize.coerceAtLeast(bottomRight))
                lineTo(left, bottomRight)
                // With a 12dp gap, the oval spans 4dp to 20dp on both axes. This gives an
                // 8dp-radius quarter arc from its left point (4, 12) to its top point (12, 4).
                arcTo(
                    rect = Rect(left, top, bottomRight * 2f - left, bottomRight * 2f - top),
                    startAngleDegrees = 180f,
                    sweepAngleDegrees = 90f,
                    forceMoveTo = false
                )
                lineTo(cutoutSize.coerceAtLeast(bottomRight), top)
                // small leaf shapes on both arms, only when the arms are long enough
                if (cutoutSize >= bottomRight + 12.dp.toPx()) {
                    val d = cutoutSize - 6.dp.toPx()
                    moveTo(d, top)
                    quadraticBezierTo(d - 1.dp.toPx(), 9.dp.toPx(), d - 6.dp.toPx(), 8.5f.dp.toPx())
                    quadraticBezierTo(d - 5.5f.dp.toPx(), top, d, top)
                    close()
                    moveTo(left, d)
                    quadraticBezierTo(9.dp.toPx(), d - 1.dp.toPx(), 8.5f.dp.toPx(), d - 6.dp.toPx())
                    quadraticBezierTo(left, d - 5.5f.dp.toPx(), left, d)
                    close()
                }
            }
            listOf(1f, -1f).forEach { scaleX ->
                listOf(1f, -1f).forEach { scaleY ->
                    withTransform({
                        // Each sign pair flips the same path about the center. (1, 1) leaves it in
                        // the top-left, and the other three pairs put it in the remaining corners.
                        scale(scaleX = scaleX, scaleY = scaleY, pivot = center)
                    }) {
                        drawPath(
                            path = path,
                            color = outline,
                            style = Stroke(
                                width = 0.9f.dp.toPx(),
                                cap = StrokeCap.Round,
                                join = StrokeJoin.Round
                            )
                        )
                    }
                }
            }
        }
    }
}
