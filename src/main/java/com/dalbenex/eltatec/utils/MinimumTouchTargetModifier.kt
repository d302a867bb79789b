/*
 * Layout modifier that grows an element to at least the given DpSize and centres the child in any
 * added space. The child is measured with the incoming constraints unchanged, and only the
 * reported size is enlarged. Equality and hashing depend only on size, so two instances with the
 * same size compare equal.
 */
package com.dalbenex.eltatec.utils

import androidx.compose.ui.layout.LayoutModifier
import androidx.compose.ui.layout.Measurable
import androidx.compose.ui.layout.MeasureResult
import androidx.compose.ui.layout.MeasureScope
import androidx.compose.ui.unit.Constraints
import androidx.compose.ui.unit.DpSize
import kotlin.math.roundToInt

internal class MinimumTouchTargetModifier(
    val size: DpSize,
) : LayoutModifier {
    override fun MeasureScope.measure(
        measurable: Measurable,
        constraints: Constraints,
    ): MeasureResult {
        val placeable = measurable.measure(constraints)

        // Takes the larger of the child's size and the minimum in pixels; a 30 px child with a 48
        // px minimum yields 48.
        val width = maxOf(placeable.width, size.width.roundToPx())
        val height = maxOf(placeable.height, size.height.roundToPx())
        return layout(width, height) {
            // Splits the extra space evenly: (48 − 30) / 2 gives a 9 px offset, and no extra space
            // gives 0.
            val centerX = ((width - placeable.width) / 2f).roundToInt()
            val centerY = ((height - placeable.height) / 2f).roundToInt()
            placeable.place(centerX, centerY)
        }
    }

    override fun equals(other: Any?): Boolean {
        val otherModifier = other as? MinimumTouchTargetModifier ?: return false
        return size == otherModifier.size
    }

    override fun hashCode(): Int = size.hashCode()
}
