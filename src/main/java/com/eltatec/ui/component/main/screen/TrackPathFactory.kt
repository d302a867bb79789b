package com.eltatec.ui.component.main.screen

import androidx.compose.ui.graphics.Path

/**
 * Path for one filled side of the slider track: a straight run from [startX] that curves
 * into [tipX], rising by [rise]. [direction] is the sign of the side the run lies on.
 */
internal object TrackPathFactory {
    fun buildFillPath(
        tipX: Float,
        reach: Float,
        baseY: Float,
        rise: Float,
        startX: Float,
        direction: Float,
    ): Path {
        val path = Path()
        // Returns an empty path unless startX lies more than half a pixel beyond the tip on the
        // direction side.
        if ((startX - tipX) * direction <= 0.5f) return path
        val extension = reach * direction
        val curveStartX = tipX + extension
        // If the curve would begin beyond startX, the straight run is skipped.
        if ((curveStartX - startX) * direction > 0f) {
            path.moveTo(curveStartX, baseY)
        } else {
            path.moveTo(startX, baseY)
            path.lineTo(curveStartX, baseY)
        }
        val topY = baseY - rise
        // With rise 0 the curve stays flat. With tip 100, reach 12 and direction -1, it runs from
        // 88 into 100.
        path.cubicTo(tipX + extension * 0.6f, baseY, tipX + extension * 0.5f, topY, tipX, topY)
        return path
    }
}
