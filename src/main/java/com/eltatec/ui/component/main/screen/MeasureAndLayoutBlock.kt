/*
 * Layout block that measures its single child with the incoming constraints unchanged and takes
 * the child's size as its own. It then leaves placement to ChatPlacementLayout2, passing the
 * captured values and the measured placeable.
 */
package com.eltatec.ui.component.main.screen

import androidx.compose.runtime.MutableFloatState
import androidx.compose.ui.layout.Measurable
import androidx.compose.ui.layout.MeasureResult
import androidx.compose.ui.layout.MeasureScope
import androidx.compose.ui.unit.Constraints
import com.dalbenex.eltatec.ui.component.chat.ChatPlacementLayout2
import com.dalbenex.eltatec.ui.component.theme.SquircleShape

@Suppress("UNCHECKED_CAST", "IMPLICIT_CAST_TO_ANY", "UNUSED_ANONYMOUS_PARAMETER")
class MeasureAndLayoutBlock(
    private val side: Int,
    private val alpha: Int,
    private val left: Int,
    private val top: MutableFloatState,
    private val bottom: SquircleShape,
) : Function3<MeasureScope, Measurable, Constraints, MeasureResult> {
    override fun invoke(
        p1: MeasureScope,
        p2: Measurable,
        p3: Constraints,
    ): MeasureResult {
        val measured = p2.measure(p3)
        // The reported size is the child's own, whatever offset ChatPlacementLayout2 applies when
        // placing it.
        return p1.layout(
            measured.width,
            measured.height,
            placementBlock = { ChatPlacementLayout2(side, alpha, left, measured, top, bottom)(this) },
        )
    }
}
