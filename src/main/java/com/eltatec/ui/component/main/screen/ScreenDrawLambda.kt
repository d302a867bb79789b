/*
 * Performs a draw, layout or layer step chosen by `kind`, with `target` cast to the type that kind
 * needs. `amount` is fixed at construction and means something different per kind: a translation
 * factor, a dp height, a puck size, a zoom, or a stroke width in dp. A `target` or `p1` of the
 * wrong type throws `ClassCastException`.
 */
package com.eltatec.ui.component.main.screen

import androidx.compose.runtime.MutableFloatState
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.ClipOp
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.GraphicsLayerScope
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.drawscope.ContentDrawScope
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.IntSize
import androidx.compose.ui.unit.toSize

import com.dalbenex.eltatec.ui.component.main.screen.tree.RelationshipTreeSimulation
import com.dalbenex.eltatec.ui.component.theme.FcSpacing

import kotlin.math.min
import kotlin.math.roundToInt

class ScreenDrawLambda(
    val amount: Float,
    val target: Any,
    val kind: Int,
) : (Any?) -> Any? {
    constructor(target: Any, amount: Float, kind: Int) : this(amount, target, kind)

    override fun invoke(p1: Any?): Any? = when (kind) {
        0 -> {
            val state = (target as MutableFloatState)
            val scope = (p1 as GraphicsLayerScope)
            // The vertical translation is the current state value scaled by `amount`.
            scope.translationY = (state.floatValue * amount)
            Unit
        }
        1 -> {
            val presentation = (target as HomeNotificationPresentation)
            val scope = (p1 as ContentDrawScope)
            // Clipping applies only when there is overflow; otherwise content draws unclipped.
            if (presentation.overflowHeight > 0) {
                with(scope) {
                    // Clip the content between the page margin and the overflow area at the bottom
                    val top = FcSpacing.pageMargin.toPx()
                    // For example, height 800 px, a 48 px margin and 100 dp at density 1 give a
                    // bottom of 652. The clamp keeps bottom from rising above top, so the clip
                    // collapses to empty instead of inverting.
                    var bottom = ((size.height - top) - Dp(amount).toPx())
                    if (bottom < top) {
                        bottom = top
                    }
                    val right = size.width
                    val clipOp = ClipOp.Intersect
                    val canvasContext = drawContext
                    val previousSize = canvasContext.size
                    canvasContext.canvas.save()
                    try {
                        canvasContext.transform.clipRect(0.0f, top, right, bottom, clipOp)
                        drawContent()
                    } finally {
                        // Restores the canvas in `finally` so the clip never leaks into later
                        // drawing.
                        canvasContext.canvas.restore()
                        canvasContext.size = previousSize
                    }
                }
            } else {
                scope.drawContent()
            }
            Unit
        }
        2 -> {
            val placement = (target as AvatarPuckPlacement)
            val x = placement.x
            // Centers a square of side `amount` on the puck position. For example, (100, 50) with
            // amount 40 gives offset (80, 30).
            val half = (amount / 2.0)
            val left = (x - half).roundToInt()
            val y = placement.y
            val top = (y - half).roundToInt()
            IntOffset(left, top)
        }
        3 -> {
            val simulation = (target as RelationshipTreeSimulation)
            val size = (p1 as IntSize).toSize()
            simulation.zoom = amount.toDouble()
            val width = size.width
            // `trunkBaseX` receives the full measured width.
            simulation.trunkBaseX = width.toDouble()
            val height = size.height
            // Fit the tree bounds into the measured size, keeping a 3% vertical margin
            val margin = (height * 0.03)
            // If either bounds dimension or the width is not positive, the previous scale and
            // origin are left unchanged.
            if (!(simulation.boundsWidth <= 0.0) && !(simulation.boundsHeight <= 0.0) && !(width <= 0.0f)) {
                // Takes the smaller of the vertical and horizontal fit. For example, 400×600 px
                // with 200×300 bounds gives min((600 − 36)/300, 400/200) = 1.88.
                simulation.scale = min((height - margin * 2.0) / (simulation.boundsHeight), (width / (simulation.boundsWidth)))
                // Shifts the origin so the scaled bounds center horizontally in the width.
                simulation.originX = ((width / 2).toDouble() - ((simulation.boundsWidth / 2.0 + simulation.boundsLeft) * simulation.scale))
                // Places the origin a margin above the bottom edge, shifted by the scaled top
                // bound.
                simulation.originY = (simulation.boundsTop * simulation.scale + (height - margin))
            }
            Unit
        }
        else -> {
            val colors = (target as List<Color>)
            val scope = (p1 as DrawScope)
            with(scope) {
                val strokeWidth = Dp(amount).toPx()
                // Insetting by half the stroke keeps the stroked ring inside the drawing bounds.
                val inset = (strokeWidth / 2)
                val arcSize = Size(size.width - strokeWidth, size.height - strokeWidth)
                val topLeft = Offset(inset, inset)
                var count = colors.size
                // The minimum of 1 avoids dividing by zero; with an empty list the loop draws
                // nothing.
                if (count < 1) {
                    count = 1
                }
                val sweep = (360.0f / count)
                for (i in colors.indices) {
                    // Each arc starts from the top (−90°) and extends 0.75° past its share,
                    // overlapping the next one. For example, four colors start at −90, 0, 90 and
                    // 180, each sweeping 90.75°.
                    drawArc(colors[i], (i * sweep + -90.0f), (sweep + 0.75f), false, topLeft, arcSize, style = Stroke(strokeWidth, cap = StrokeCap.Butt))
                }
            }
            Unit
        }
    }

}
