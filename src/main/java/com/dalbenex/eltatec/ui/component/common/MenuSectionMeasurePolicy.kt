/*
 * Measures one child at its natural height and reports only a fraction of that height, so a menu
 * section can be partly revealed.
 */
package com.dalbenex.eltatec.ui.component.common

import androidx.compose.ui.layout.MeasurePolicy
import androidx.compose.ui.layout.MeasureResult
import androidx.compose.ui.layout.MeasureScope
import androidx.compose.ui.layout.Measurable
import androidx.compose.ui.unit.Constraints
import androidx.compose.ui.unit.constrainHeight
import kotlin.math.roundToInt

class MenuSectionMeasurePolicy(private val heightFraction: TransitionStateProvider) : MeasurePolicy {
    override fun MeasureScope.measure(measurables: List<Measurable>, constraints: Constraints): MeasureResult {
        // Zeroing minHeight lets the child report its natural height. Only the first measurable is
        // used.
        val placeable = measurables.first().measure(constraints.copy(minHeight = 0))
        val fraction = (heightFraction() as Float).coerceIn(0f, 1f)
        // For example, a 200 px child at fraction 0.25 gives 50, which is then clamped into the
        // incoming height constraints.
        val layoutHeight = constraints.constrainHeight((placeable.height * fraction).roundToInt())
        return layout(placeable.width, layoutHeight) { placeable.place(0, 0) }
    }
}
