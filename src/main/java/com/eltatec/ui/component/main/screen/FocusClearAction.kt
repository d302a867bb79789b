package com.eltatec.ui.component.main.screen

import androidx.compose.runtime.MutableState
import androidx.compose.ui.focus.FocusManager

/*
 * Clears focus and then sets the flag: kind 0 sets it to true, any other kind to false.
 */

class FocusClearAction(
    val focusManager: FocusManager,
    val flagState: MutableState<Boolean>,
    val kind: Int,
) : () -> Unit {
    /**
     * Focus is always cleared before the flag is written, so observers of the flag see the field
     * already unfocused.
     */
    override fun invoke() {
        when (kind) {
            0 -> {
                focusManager.clearFocus()
                flagState.value = true
            }
            else -> {
                focusManager.clearFocus()
                flagState.value = false
            }
        }
    }
}
