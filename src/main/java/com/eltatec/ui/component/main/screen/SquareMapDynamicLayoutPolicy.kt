/*
 * Centers an oversized child so it overflows the parent's box equally on every side.
 */
package com.eltatec.ui.component.main.screen

import androidx.compose.ui.layout.Measurable
import androidx.compose.ui.layout.MeasurePolicy
import androidx.compose.ui.layout.MeasureResult
import androidx.compose.ui.layout.MeasureScope
import androidx.compose.ui.unit.Constraints

/**
 * Measures the single child at twice the available size, clamped just below
 * [Constraints.Infinity], while the layout itself keeps the caller's size.
 */
private object SquareMapDynamicLayoutPolicy : MeasurePolicy {
    override fun MeasureScope.measure(
        measurables: List<Measurable>,
        constraints: Constraints,
    ): MeasureResult {
        val width = constraints.maxWidth
        val height = constraints.maxHeight
        // Doubling in Long avoids Int overflow; maxWidth 400 gives 800, and a huge maxWidth caps
        // at Infinity - 1.
        val canvasWidth = (width.toLong() * 2).coerceAtMost((Constraints.Infinity - 1).toLong()).toInt()
        val canvasHeight = (height.toLong() * 2).coerceAtMost((Constraints.Infinity - 1).toLong()).toInt()
        // Only the first child is measured; with none, first() throws.
        val placeable =
          measurables.first().measure(
            Constraints.fixed(canvasWidth, canvasHeight),
          )
        return layout(width, height) {
            // Width 400 and canvas 800 give x = -200, centering the child.
            placeable.place((width - canvasWidth) / 2, (height - canvasHeight) / 2)
        }
    }
}
