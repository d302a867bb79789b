/*
 * Runs one approach-layout measure pass: the child is measured with the incoming constraints, its
 * width is kept, and the height comes from heightState, clamped into the constraints, with the
 * child placed at the origin.
 */
package com.eltatec.ui.component.main.screen

import androidx.compose.runtime.MutableFloatState
import androidx.compose.ui.layout.ApproachMeasureScope
import androidx.compose.ui.layout.MeasureResult
import androidx.compose.ui.layout.Measurable
import androidx.compose.ui.unit.Constraints
import androidx.compose.ui.unit.constrainHeight

class ApproachLayoutLambda(
    val heightState: MutableFloatState,
) : (ApproachMeasureScope, Measurable, Constraints) -> MeasureResult {
    override fun invoke(scope: ApproachMeasureScope, measurable: Measurable, constraints: Constraints): MeasureResult {
        val placeable = measurable.measure(constraints)
        // toInt truncates before clamping. Example: a state of 250.7 becomes 250, and with a
        // maximum height of 200 the layout is 200 tall.
        return scope.layout(
            placeable.width,
            constraints.constrainHeight(heightState.floatValue.toInt()),
        ) { placeable.place(0, 0) }
    }
}
