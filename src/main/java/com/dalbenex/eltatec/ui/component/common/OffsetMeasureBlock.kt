/*
 * Widens the child's constraints by both insets along one axis, reports a size that is smaller by
 * the same amount and places the child shifted back by the start inset, so the child overflows its
 * bounds on both sides. `reverse` selects the vertical axis instead of the horizontal one.
 */
package com.dalbenex.eltatec.ui.component.common

import androidx.compose.ui.layout.Measurable
import androidx.compose.ui.layout.MeasureResult
import androidx.compose.ui.layout.MeasureScope
import androidx.compose.ui.unit.Constraints
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.offset

/** Measures content with extra space along one axis and places it shifted back by the start inset. */
internal class OffsetMeasureBlock(
    private val startOffset: Dp,
    private val endOffset: Dp,
    private val reverse: Boolean,
) : (MeasureScope, Measurable, Constraints) -> MeasureResult {
    override fun invoke(
        scope: MeasureScope,
        measurable: Measurable,
        constraints: Constraints,
    ): MeasureResult = with(scope) {
        val start = startOffset.roundToPx()
        val totalInset = start + endOffset.roundToPx()
        val placeable = measurable.measure(
            constraints.offset(if (reverse) 0 else totalInset, if (reverse) totalInset else 0),
        )
        // With insets of 8 and 4 px, a child measured 112 px wide reports width 100 and is placed
        // at x = -8, spilling 8 px at the start and 4 px at the end; the result is clamped so it
        // never goes below zero.
        val width = (placeable.width - if (reverse) 0 else totalInset).coerceAtLeast(0)
        val height = (placeable.height - if (reverse) totalInset else 0).coerceAtLeast(0)
        layout(width, height) {
            placeable.placeRelative(if (reverse) 0 else -start, if (reverse) -start else 0)
        }
    }
}
