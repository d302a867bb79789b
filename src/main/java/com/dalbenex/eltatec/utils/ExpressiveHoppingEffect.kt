package com.dalbenex.eltatec.utils

import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.Stroke
import kotlin.math.cos
import kotlin.math.hypot
import kotlin.math.sin

// Animation helper functions for creating a smooth, continuous hopping trail effect.

fun directionFromAngle(angle: Double): Pair<Double, Double> =
    sin(angle) to -cos(angle)

fun subtractPoints(point: Pair<Double, Double>, other: Pair<Double, Double>): Pair<Double, Double> =
    point.first - other.first to point.second - other.second

fun addPoints(point: Pair<Double, Double>, other: Pair<Double, Double>): Pair<Double, Double> =
    point.first + other.first to point.second + other.second

fun scalePoint(point: Pair<Double, Double>, scale: Double): Pair<Double, Double> =
    point.first * scale to point.second * scale

/**
 * Draws the hopping trail through [hopPoints] around [center], scaled by [radius],
 * and optionally a dot at the last point of the trail.
 *
 * @param alpha opacity 0.0 (invisible) to 1.0 (opaque)
 */
fun DrawScope.drawHoppingEffect(
    alpha: Float,
    stroke: Stroke,
    dotSize: Float,
    center: Offset,
    radius: Double,
    hopPoints: List<Pair<Double, Double>>,
    trailColor: Color,
    shouldDrawDot: Boolean
) {
    val orbitPoints = hopPoints.map { point ->
        center.toCanvasOffset(radius, point)
    }
    val trailPath = buildSmoothPath(orbitPoints)
    drawPath(
        path = trailPath,
        color = trailColor,
        alpha = alpha,
        style = stroke
    )
    // hopPoints must not be empty when the dot is drawn, because last() throws on an empty list.
    if (shouldDrawDot) {
        drawCircle(
            color = trailColor,
            radius = dotSize * 0.85f,
            center = center.toCanvasOffset(radius, hopPoints.last()),
            alpha = alpha
        )
    }
}

// Angle 0 points up and the angle grows clockwise once the point is converted with
// toCanvasOffset, which flips y because canvas y increases downward.
// Example: angle 0 -> top, π/2 -> right, π -> bottom, 3π/2 -> left.
fun pointOnCircle(angle: Double): Pair<Double, Double> =
    sin(angle) to cos(angle)

/**
 * The first component is added to x and the second subtracted from y, both scaled by radius;
 * center (100,100), radius 50, point (0,1) gives (100,50).
 */
fun Offset.toCanvasOffset(radius: Double, point: Pair<Double, Double>): Offset {
    val (cosTheta, sinTheta) = point
    return Offset(
        x = (x + radius * cosTheta).toFloat(),
        y = (y - radius * sinTheta).toFloat()
    )
}

/**
 * Builds a smooth path through the orbit points using cubic Bézier segments.
 * Points closer than half a pixel to the previously kept point are skipped.
 */
fun buildSmoothPath(points: List<Offset>): Path {
    // Each point is compared with the last kept point, not the previous input, so x = 0, 0.3, 0.6
    // keeps 0 and 0.6. Kept points are at least 0.5 px apart.
    val distinctPoints = points.fold(mutableListOf<Offset>()) { acc, point ->
        val lastPoint = acc.lastOrNull()
        val distanceFromLast = lastPoint?.let { last ->
            hypot((point.x - last.x).toDouble(), (point.y - last.y).toDouble()).toFloat()
        } ?: Float.POSITIVE_INFINITY
        if (distanceFromLast >= 0.5f) {
            acc.apply { add(point) }
        } else {
            acc
        }
    }
    return Path().apply {
        val first = distinctPoints.firstOrNull() ?: return this
        moveTo(first.x, first.y)
        // A lone point still gets a zero-length line, so the path holds a segment rather than only
        // a move.
        if (distinctPoints.size == 1) {
            lineTo(first.x, first.y)
            return this
        }
        for (index in 0 until distinctPoints.lastIndex) {
            // Missing neighbours at either end repeat the nearest endpoint, so the end tangents
            // follow the first and last segments.
            val p0 = distinctPoints.getOrElse(index - 1) { distinctPoints[index] }
            val p1 = distinctPoints[index]
            val p2 = distinctPoints[index + 1]
            val p3 = distinctPoints.getOrElse(index + 2) { distinctPoints.last() }
            // The tangent at a point runs between its two neighbours in both segments that meet
            // there, so direction stays continuous across each joint.
            val direction1 = (p2 - p0).normalizedDirection()
            val direction2 = (p3 - p1).normalizedDirection()
            val segmentLength = hypot((p2.x - p1.x).toDouble(), (p2.y - p1.y).toDouble()).toFloat()
            // A 10 px segment puts both control points 4 px from its ends.
            val controlPointDistance = segmentLength * 0.4f
            cubicTo(
                x1 = p1.x + direction1.x * controlPointDistance,
                y1 = p1.y + direction1.y * controlPointDistance,
                x2 = p2.x - direction2.x * controlPointDistance,
                y2 = p2.y - direction2.y * controlPointDistance,
                x3 = p2.x,
                y3 = p2.y
            )
        }
    }
}

fun Offset.normalizedDirection(): Offset {
    // The 1e-6 floor avoids dividing by zero when both points coincide.
    val length = hypot(x.toDouble(), y.toDouble()).toFloat().coerceAtLeast(1e-6f)
    return Offset(x = x / length, y = y / length)
}
