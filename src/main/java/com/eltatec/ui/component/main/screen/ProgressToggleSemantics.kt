/*
 * Fills in accessibility semantics for a toggle that is also exposed as a stepped progress
 * control. The description texts follow toggledState. The progress action is delegated to
 * SteppedValueChangeHandler, which receives the progress, step and toggle states. The range info
 * reports the current step within 0..progressSteps−1. Clicks call whatever lambda clickState holds
 * at that moment.
 */
package com.eltatec.ui.component.main.screen

import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.semantics.ProgressBarRangeInfo
import androidx.compose.ui.semantics.SemanticsPropertyReceiver
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.onClick
import androidx.compose.ui.semantics.progressBarRangeInfo
import androidx.compose.ui.semantics.setProgress
import androidx.compose.ui.semantics.stateDescription
import kotlin.math.roundToInt

/**
 * 按开关状态设置无障碍描述、状态描述、分步进度和点击动作。
 */
class ProgressToggleSemantics(
    private val activeDescription: String,
    private val inactiveDescription: String,
    private val activeStateValue: Int,
    private val inactiveStateValue: Int,
    private val progressSteps: Int,
    private val toggledState: MutableState<Boolean>,
    private val progressFraction: MutableFloatState,
    private val stepLabelState: State<Int>,
    private val stepIndexState: State<(Int) -> Unit>,
    private val stepRangeState: State<Int>,
    private val stepSelectionState: State<(Int) -> Unit>,
    private val clickState: State<() -> Unit>
) : (SemanticsPropertyReceiver) -> Unit {
    override fun invoke(semanticsReceiver: SemanticsPropertyReceiver) {
        semanticsReceiver.contentDescription =
            if (toggledState.value) activeDescription else inactiveDescription
        // The state description is the chosen integer rendered as text, not a string resource.
        semanticsReceiver.stateDescription = (if (toggledState.value) activeStateValue else inactiveStateValue).toString()
        semanticsReceiver.setProgress(
            action = SteppedValueChangeHandler(
                progressFraction,
                progressSteps,
                toggledState,
                stepLabelState,
                stepIndexState,
                stepRangeState,
                stepSelectionState,
            ) as (Float) -> Boolean,
        )
        // Requires progressSteps greater than 0, because Int mod by 0 throws. For example, with 5
        // steps, a fraction of 6.6 rounds to 7 and 7 mod 5 = 2, and −1 maps to 4. The range is
        // 0..4, and steps = 3 counts the values strictly between the two ends.
        semanticsReceiver.progressBarRangeInfo = ProgressBarRangeInfo(
            current = progressFraction.floatValue.roundToInt().mod(progressSteps).toFloat(),
            range = 0f..(progressSteps - 1).toFloat(),
            steps = progressSteps - 2,
        )
        // clickState is read when the click happens, so the latest lambda runs. Returning true
        // marks the action as handled.
        semanticsReceiver.onClick {
            clickState.value()
            true
        }
    }
}
