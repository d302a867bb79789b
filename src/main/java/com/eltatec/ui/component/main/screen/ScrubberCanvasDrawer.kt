/*
 * Draws a horizontal connector bar, 2 dp thick, at height lineLen, ending just past the canvas's
 * right edge. The state values are read inside the draw call, so changes to them redraw it. While
 * drawDistance is below 1, or the extension or scrubber radius is not positive, the bar grows
 * leftward from the edge. After that it becomes a closed shape that flares into a hook around a
 * pivot one scrubber radius left of baseX, opening up to ext × 30°.
 */
package com.eltatec.ui.component.main.screen

import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.State
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.unit.Dp

// Draws the connector line; once fully reached it bends into a curved hook as it grows.
class ScrubberCanvasDrawer(val anchorOffsetX: Float, val anchorLeftAligned: Boolean, val anchorScreenX: Float, val drawDistance: State<Float>, val drawLineExtend: State<Float>, val lineColor: Color, val canvasWidthState: MutableIntState, val boxWidthState: MutableFloatState) : (Any?) -> Any? {
    /**
     * endX runs from maxX when dist is 0, so nothing is drawn, to baseX when dist is 1. For the
     * hook, with r = 20 and ext = 1, the angle is 30° and the band starts at baseX + 10. The tips
     * sit r from the pivot at ±30°, and the path runs pivot, top tip, curve, band, curve, bottom
     * tip, then closes back to the pivot.
     */
    override fun invoke(p1: Any?): Any? {
        (p1 as DrawScope).run { val scrubR = (canvasWidthState.intValue / 2f); val baseX = size.width - anchorOffsetX; val lineLen = (if (anchorLeftAligned) maxOf(anchorScreenX + canvasWidthState.intValue, canvasWidthState.intValue + anchorOffsetX) - canvasWidthState.intValue else minOf(anchorScreenX, boxWidthState.floatValue - anchorOffsetX - canvasWidthState.intValue)) + scrubR; val dist = drawDistance.value; val ext = drawLineExtend.value; val th = Dp(2f).toPx() / 2f; val maxX = baseX + anchorOffsetX + 1f; val path = Path(); if (dist < 1f || scrubR <= 0f || ext <= 0f) { val endX = (anchorOffsetX + 1f) * (1f - dist) + baseX; if (endX < maxX) path.addRect(Rect(endX, lineLen - th, maxX, lineLen + th)) } else { val lean = 0.5f * ext; val angle = Math.toRadians(ext * 30.0); val swell = lean * scrubR * 0.6f; val pivotX = baseX - scrubR; val startX = (1f + lean) * scrubR + pivotX; val topX = scrubR * kotlin.math.cos(angle).toFloat() + pivotX; val topY = lineLen - scrubR * kotlin.math.sin(angle).toFloat(); val bottomX = topX; val bottomY = lineLen + scrubR * kotlin.math.sin(angle).toFloat(); path.moveTo(pivotX, lineLen); path.lineTo(topX, topY); path.cubicTo(topX + kotlin.math.sin(angle).toFloat() * swell, topY + kotlin.math.cos(angle).toFloat() * swell, startX - swell, lineLen - th, startX, lineLen - th); path.lineTo(maxX, lineLen - th); path.lineTo(maxX, lineLen + th); path.lineTo(startX, lineLen + th); path.cubicTo(startX - swell, lineLen + th, bottomX + kotlin.math.sin(angle).toFloat() * swell, bottomY - kotlin.math.cos(angle).toFloat() * swell, bottomX, bottomY); path.close() }; drawPath(path, lineColor) }; return Unit
    }
}
