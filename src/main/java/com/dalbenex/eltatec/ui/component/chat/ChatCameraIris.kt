/*
 * Draws a stylised camera lens with a six-blade iris whose blades and glare follow openPercent,
 * clamped to 0..1. Every size is a fraction of the canvas's smaller side, so the drawing stays
 * round and scales with any canvas. Layers run from the outer ring, dark rim and blue lens,
 * through the blades and their highlights, to two white overlays that fade out as the value
 * reaches 1. pointOnCircle turns each polar radius and angle into a canvas position around the
 * DrawScope centre.
 */
package com.dalbenex.eltatec.ui.component.chat

import androidx.compose.foundation.Canvas
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.semantics.clearAndSetSemantics
import kotlin.math.cos
import kotlin.math.sin

/**
 * Camera iris drawn on a canvas and hidden from accessibility.
 */
@Composable
fun ChatCameraIris(
    openPercent: Float,
    modifier: Modifier = Modifier,
) {
    Canvas(
        modifier = modifier.clearAndSetSemantics {},
    ) {
        val percent = openPercent.coerceIn(0f, 1f)
        // coerceIn clamps infinities to 0 or 1 but leaves NaN unchanged, so NaN is the only value
        // this check stops.
        if (!percent.isFinite()) return@Canvas
        val diameter = size.minDimension
        val radius = diameter / 2f
        val outerRadius = diameter * 0.055f
        val deepRadius = diameter * 0.032f
        val bladeRadius = diameter * 0.082f
        // These radii come in pairs: each blade point moves linearly from one radius at percent 0
        // to the other at percent 1.
        val closedBladeRadius = diameter * 0.052f
        val bladeTipRadius = diameter * 0.047f

        drawCircle(
            brush = Brush.linearGradient(
                0f to Color(0xFF3F415D),
                0.22f to Color(0xFF35384E),
                0.58f to Color(0xFF181F2A),
                1f to Color(0xFF443D4D),
                start = Offset.Zero,
                end = Offset(diameter, diameter),
            ),
            radius = radius * 0.982f,
        )
        drawCircle(Color(0xFF060912), radius * 0.842f)
        // The radial lens is centred slightly above the middle, at 49% of the height, and fills
        // 54% of the radius.
        drawCircle(
            Brush.radialGradient(
                0f to Color(0xFF3D70AF),
                0.18f to Color(0xFF315D9C),
                0.42f to Color(0xFF1E334F),
                0.70f to Color(0xFF050A12),
                1f to Color(0xFF020409),
                center = Offset(size.width * 0.50f, size.height * 0.49f),
                radius = radius * 0.54f,
            ),
            radius * 0.54f,
        )

        val bladeCount = 6
        // Angles start straight up, because canvas y grows downward, and the six blades are 60
        // degrees apart.
        val startAngle = -Math.PI / 2.0
        val sectorAngle = 2.0 * Math.PI / bladeCount.toDouble()
        val overlap = diameter * 0.142f

        for (index in 0 until bladeCount) {
            val center = pointOnCircle(
                radius = outerRadius * (1f - percent) + deepRadius * percent,
                angle = startAngle + sectorAngle * index,
            )
            val bladeCenter = pointOnCircle(
                radius = bladeRadius * (1f - percent) + closedBladeRadius * percent,
                angle = startAngle + sectorAngle * index,
            )
            // Each tip sits halfway between two blade angles. Its radius is 0 at percent 0, so all
            // six tips meet at the centre, and it grows to 14.2% of the diameter at percent 1.
            val tip = pointOnCircle(
                radius = overlap * percent,
                angle = startAngle + sectorAngle * (index + 0.5),
            )
            // Each blade is a closed shape: it starts at a point near its base, curves through
            // bladeCenter to the tip, and returns to a second base point 0.6 of a sector further
            // round.
            val path = Path().apply {
                moveTo(
                    center.x + (bladeTipRadius * (1f - percent) + 1.8f * percent) *
                        cos(Math.PI + sectorAngle * index).toFloat(),
                    center.y + (bladeTipRadius * (1f - percent) + 1.8f * percent) *
                        sin(Math.PI + sectorAngle * index).toFloat(),
                )
                quadraticTo(
                    bladeCenter.x,
                    bladeCenter.y,
                    tip.x,
                    tip.y,
                )
                quadraticTo(
                    bladeCenter.x,
                    bladeCenter.y,
                    center.x + (bladeTipRadius * (1f - percent) + 1.8f * percent) *
                        cos(Math.PI + sectorAngle * (index + 0.6)).toFloat(),
                    center.y + (bladeTipRadius * (1f - percent) + 1.8f * percent) *
                        sin(Math.PI + sectorAngle * (index + 0.6)).toFloat(),
                )
                close()
            }
            val color = when (index) {
                0 -> Color(0xFFF8CCD8)
                1 -> Color(0xFFD9CDE2)
                2 -> Color(0xFFC8D6E8)
                3 -> Color(0xFFB8CBE5)
                4 -> Color(0xFFF1CDAF)
                else -> Color(0xFFF2D5D0)
            }
            drawPath(path, color)
            // The per-blade highlight shrinks to half its radius and slides onto bladeCenter as
            // percent reaches 1.
            drawCircle(
                color = Color.White.copy(alpha = 0.78f),
                radius = diameter * (0.036f * (1f - percent * 0.5f)),
                center = Offset(
                    bladeCenter.x - diameter * 0.026f * (1f - percent),
                    bladeCenter.y,
                ),
            )
        }

        // These two white overlays scale their alpha and radius by 1 - percent and vanish entirely
        // at percent 1.
        drawCircle(
            color = Color.White.copy(alpha = 0.9f * (1f - percent)),
            radius = diameter * (0.108f * (1f - percent)),
            center = Offset(size.width * 0.36f, size.height * 0.31f),
        )
        drawCircle(
            color = Color.White.copy(alpha = 0.055f * (1f - percent)),
            radius = radius * 0.96f * (1f - percent),
        )
    }
}

/**
 * Example: radius 10 at angle -pi/2 gives (center.x, center.y - 10), straight up from the centre.
 */
internal fun DrawScope.pointOnCircle(radius: Float, angle: Double): Offset =
    Offset(
        x = center.x + radius * cos(angle).toFloat(),
        y = center.y + radius * sin(angle).toFloat(),
    )
