/*
 * Applies a row's accessibility semantics. It sets the given content description and a custom
 * action list: one action, or two when hasSecondAction is set, or an empty list when
 * hasCustomActions is false.
 */
package com.eltatec.ui.component.main.screen

import androidx.compose.runtime.State
import androidx.compose.ui.semantics.CustomAccessibilityAction
import androidx.compose.ui.semantics.SemanticsPropertyReceiver
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.customActions

private class TimelineRowSemantics(
    private val contentDescription: String,
    private val hasCustomActions: Boolean,
    private val firstActionLabel: String,
    private val hasSecondAction: Boolean,
    private val secondActionLabel: String,
    private val firstActionState: State<() -> Unit>,
    private val secondActionState: State<() -> Unit>,
) : (SemanticsPropertyReceiver) -> Unit {
    override fun invoke(receiver: SemanticsPropertyReceiver) {
        receiver.contentDescription = contentDescription
        receiver.customActions =
            if (hasCustomActions) {
                buildList {
                    // Each callback State is wrapped in StateCallbackAction with its own number,
                    // then cast to the () -> Boolean form CustomAccessibilityAction takes.
                    add(CustomAccessibilityAction(firstActionLabel, StateCallbackAction(3, firstActionState) as () -> Boolean))
                    if (hasSecondAction) add(CustomAccessibilityAction(secondActionLabel, StateCallbackAction(8, secondActionState) as () -> Boolean))
                }
            } else {
                emptyList()
            }
    }
}
