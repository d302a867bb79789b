package com.dalbenex.eltatec.ui.component.chat

import androidx.compose.ui.layout.Measurable
import androidx.compose.ui.layout.MeasureScope
import androidx.compose.ui.unit.Constraints

/**
 * Measure policy picked by mode. Mode 0 returns false and measures nothing. Any other mode runs
 * the padded measure below.
 */
class PaddedLayoutMeasure(
    private val mode: Int
) : Function3<Any?, Any?, Any?, Any> {
    override fun invoke(
        p1: Any?,
        p2: Any?,
        p3: Any?
    ): Any {
        return when (mode) {
            0 -> {
                // Media upload handler that never takes over the pending upload
                false
            }
            else -> {
                val scope = p1 as MeasureScope
                val measurable = p2 as Measurable
                val constraints = p3 as Constraints
                // The padding is rounded to whole pixels with the scope's density and added on
                // both sides of each axis. For example, 8px on a 100x40 slot measures the child at
                // 116x56.
                val paddingPx = with(scope) { PaddingSize.roundToPx() }
                // Measure the child larger than the slot on every side, but report the slot's size
                val placeable = measurable.measure(
                    Constraints.fixed(
                        constraints.maxWidth + paddingPx * 2,
                        constraints.maxHeight + paddingPx * 2
                    )
                )
                // The reported size stays at the incoming max, so the extra pixels overflow the
                // slot.
                scope.layout(
                    constraints.maxWidth,
                    constraints.maxHeight,
                    placementBlock = { placeable.place(-paddingPx, -paddingPx) }
                )
            }
        }
    }
}
