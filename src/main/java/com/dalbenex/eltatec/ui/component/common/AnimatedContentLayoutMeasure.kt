/*
 * Measures animated content so that a page which has settled off-screen takes up only the minimum
 * size and is neither measured nor placed. Otherwise the child is measured with the incoming
 * constraints and drawn at the origin.
 */
package com.dalbenex.eltatec.ui.component.common

import androidx.compose.animation.EnterExitState
import androidx.compose.animation.core.Transition
import androidx.compose.ui.layout.Measurable
import androidx.compose.ui.layout.MeasureResult
import androidx.compose.ui.layout.MeasureScope
import androidx.compose.ui.unit.Constraints

class AnimatedContentLayoutMeasure(
    private val transition: Transition<EnterExitState>,
    private val isIdle: Boolean,
) : (MeasureScope, Measurable, Constraints) -> MeasureResult {

    override fun invoke(
        scope: MeasureScope,
        measurable: Measurable,
        constraints: Constraints,
    ): MeasureResult {
        // Hiding needs all four: the parent is not idle, neither the current nor the target state
        // is Visible, and the transition has stopped running.
        val shouldHidePage = !isIdle && transition.currentState != EnterExitState.Visible && transition.targetState != EnterExitState.Visible && !transition.isRunning
        // The child is never measured in this case, so nothing is drawn.
        if (shouldHidePage) return scope.layout(constraints.minWidth, constraints.minHeight) {}

        val placeable = measurable.measure(constraints)
        return scope.layout(placeable.width, placeable.height) {
            placeable.placeRelative(0, 0)
        }
    }
}
