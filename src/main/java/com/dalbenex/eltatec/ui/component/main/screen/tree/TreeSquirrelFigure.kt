/*
 * Path helpers for drawing the squirrel: ellipse outlines and eye points are built in local units,
 * rotated, translated and then passed through a NodeOffsetMapper to get canvas offsets. Paths
 * groups four empty Compose Path objects, and nothing here keeps state between calls.
 */
package com.dalbenex.eltatec.ui.component.main.screen.tree

import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Path

internal object TreeSquirrelFigure {
    class Paths {
        val shade = Path()
        val tail = Path()
        val coat = Path()
        val eye = Path()
    }

    fun cubicToOffsets(path: Path, control1: Offset, control2: Offset, end: Offset) {
        path.cubicTo(control1.x, control1.y, control2.x, control2.y, end.x, end.y)
    }

    // Adds a rotated ellipse made of four cubic arcs.
    fun addSquirrelOutline(
        path: Path,
        x: Double,
        y: Double,
        rx: Double,
        ry: Double,
        rotation: Double,
        mapper: NodeOffsetMapper,
    ) {
        val cosine = Math.cos(rotation)
        val sine = Math.sin(rotation)
        fun point(localX: Double, localY: Double): Offset =
            transformSquirrelPoint(rx, ry, mapper, x, cosine, sine, y, localX, localY)
        // Usual cubic Bézier constant for a quarter circle. Four arcs through local (1,0), (0,1),
        // (-1,0) and (0,-1) close the ellipse.
        val k = 0.5523
        val start = point(1.0, 0.0)
        path.moveTo(start.x, start.y)
        cubicToOffsets(path, point(1.0, k), point(k, 1.0), point(0.0, 1.0))
        cubicToOffsets(path, point(-k, 1.0), point(-1.0, k), point(-1.0, 0.0))
        cubicToOffsets(path, point(-1.0, -k), point(-k, -1.0), point(0.0, -1.0))
        cubicToOffsets(path, point(k, -1.0), point(1.0, -k), point(1.0, 0.0))
        path.close()
    }

    fun transformSquirrelPoint(
        rx: Double,
        ry: Double,
        mapper: NodeOffsetMapper,
        x: Double,
        cosine: Double,
        sine: Double,
        y: Double,
        localX: Double,
        localY: Double,
    ): Offset {
        // Scales the unit point by the radii before rotating, so rotation tilts the ellipse axes;
        // for example, local (1,0) with rotation 0 maps from (x + rx, y).
        val sx = rx * localX
        val sy = ry * localY
        val rotatedX = x + sx * cosine - sy * sine
        val rotatedY = y + sx * sine + sy * cosine
        return mapper(rotatedX, rotatedY)
    }

    /**
     * Rotates the local point with no scaling, then adds a fixed -0.34 to x and adds y before
     * mapping.
     */
    fun transformEyePoint(
        mapper: NodeOffsetMapper,
        localX: Double,
        localY: Double,
        y: Double,
        cosine: Double,
        sine: Double,
    ): Offset =
        mapper(
            cosine * localX + (-0.34) - sine * localY,
            sine * localX + (cosine * localY + y),
        )
}
