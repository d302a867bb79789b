/*
 * Renders one step row of a lazy list. The row is animated by its index, its reveal flag and the
 * shared scroll viewport, and gets an open action only when the step allows viewing detail and its
 * layout parses.
 */
package com.dalbenex.eltatec.ui.component.main.screen

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import com.dalbenex.eltatec.data.model.DynamicLayout
import com.dalbenex.eltatec.data.model.websocket.StepDetail
import com.dalbenex.eltatec.ui.component.common.VerticalScrollTransitionViewport
import com.dalbenex.eltatec.ui.component.common.staggeredAppearance
import com.dalbenex.eltatec.ui.component.common.verticalScrollEdgeTransition
import com.dalbenex.eltatec.ui.component.theme.FcSpacing
import com.eltatec.ui.component.main.screen.CompletedStepRow
import com.eltatec.ui.component.main.screen.parseDynamicLayout

class StepItemLambda(
    private val items: List<StepDetail>,
    private val completedStepsRevealed: Boolean,
    private val stepsViewport: VerticalScrollTransitionViewport,
    private val completed: List<StepDetail>,
    private val onOpenDynamicLayout: (DynamicLayout) -> Unit
) {

    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        val step = items[index]
        // Padding comes last, so it sits inside the appearance and edge-transition modifiers.
        Box(
            modifier = Modifier
                .staggeredAppearance(
                    staggerIndex = index,
                    revealed = completedStepsRevealed
                )

                .verticalScrollEdgeTransition(stepsViewport)
                .padding(horizontal = FcSpacing.pageMargin),
            contentAlignment = Alignment.TopStart
        ) {
            // canRespond is true only for indices below completed.lastIndex. With three completed
            // steps, rows 0 and 1 get true and row 2 onward false; an empty completed list gives
            // false everywhere.
            CompletedStepRow(
                detail = step,
                canRespond = index < completed.lastIndex,
                onOpen = if (step.canViewDetail) {

                    // A layout that fails to parse leaves onOpen null, as does a step without
                    // canViewDetail.
                    parseDynamicLayout(step)?.let { dynamicLayout ->
                        remember(onOpenDynamicLayout, dynamicLayout) {
                            // remember, keyed on the callback and the layout, keeps one action
                            // instance across recompositions until either key changes.
                            DynamicLayoutOpenAction(onOpenDynamicLayout, dynamicLayout)
                        }
                    }
                } else {
                    null
                }
            )
        }
    }
}
