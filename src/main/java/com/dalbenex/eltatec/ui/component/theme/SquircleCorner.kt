package com.dalbenex.eltatec.ui.component.theme

import kotlin.math.PI
import kotlin.math.cos
import kotlin.math.min
import kotlin.math.sin
import kotlin.math.sqrt
import kotlin.math.tan

/**
 * One smoothed corner: the corner takes [p] of each edge; a cubic (handles [a], [b]) leads into an
 * arc of [radius] sweeping [arcDegrees] (chord [arc]), then a mirrored cubic ([c], [d]) leaves it.
 */
internal class SquircleCorner(
    val p: Float,
    val a: Float,
    val b: Float,
    val c: Float,
    val d: Float,
    val arc: Float,
    val arcDegrees: Float,
    val radius: Float,
) {
    companion object {
        private const val SMOOTHING = 0.6f

        /** Solves a corner of [radius] when each corner may take at most [maxRadius] of an edge. */
        fun create(radius: Float, maxRadius: Float): SquircleCorner {
            val r = min(radius, maxRadius).coerceAtLeast(0f)
            if (r <= 0f) return SquircleCorner(0f, 0f, 0f, 0f, 0f, 0f, 0f, 0f)
            // Less smoothing when the smoothed corner would run past its share of the edge.
            val smoothing = min(SMOOTHING, maxRadius / r - 1f).coerceAtLeast(0f)
            val p = min((1f + smoothing) * r, maxRadius)
            val arcDegrees = 90f * (1f - smoothing)
            val arc = (sin(toRadians(arcDegrees / 2f)) * r * sqrt(2f))
            val alpha = (90f - arcDegrees) / 2f
            val p3ToP4 = r * tan(toRadians(alpha / 2f))
            val beta = 45f * smoothing
            val c = p3ToP4 * cos(toRadians(beta))
            val d = c * tan(toRadians(beta))
            val b = (p - arc - c - d) / 3f
            return SquircleCorner(p, 2f * b, b, c, d, arc, arcDegrees, r)
        }

        private fun toRadians(degrees: Float): Float = (degrees * PI / 180.0).toFloat()
    }
}
