/*
 * Measures a single child taller than its slot: the full max width, and the max height plus twice
 * the gutter. It reports a layout of exactly the max width and height and leaves placement to
 * ChatPlacementLayout, which gets the gutter in pixels.
 */
package com.dalbenex.eltatec.ui.component.main.bottomsheet

import androidx.compose.ui.layout.MeasureResult
import androidx.compose.ui.layout.MeasureScope
import androidx.compose.ui.layout.Measurable
import androidx.compose.ui.unit.Constraints
import com.dalbenex.eltatec.ui.component.chat.ChatPlacementLayout

class MeasuredLayoutBlock : (MeasureScope, Measurable, Constraints) -> MeasureResult {
    override fun invoke(
        measureScope: MeasureScope,
        measurable: Measurable,
        constraints: Constraints
    ): MeasureResult {
        val paddingPx = with(measureScope) { GuidelineGutter.roundToPx() }
        // Example: a gutter that rounds to 12 px gives a delta of 24, so a 600 px slot measures
        // its child at 624 px. An unbounded max height would overflow this Int sum.
        val delta = paddingPx + paddingPx
        val placeable = measurable.measure(
            Constraints.fixed(
                constraints.maxWidth,
                constraints.maxHeight + delta
            )
        )
        return measureScope.layout(
            constraints.maxWidth,
            constraints.maxHeight,
            placementBlock = ChatPlacementLayout(
                placeable,
                paddingPx,
                3
            )
        )
    }
}
