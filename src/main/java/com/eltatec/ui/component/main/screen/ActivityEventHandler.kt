/*
 * Clears focus through the given FocusManager when invoked, and every kind value leads to that
 * same call.
 */
package com.eltatec.ui.component.main.screen

import androidx.compose.ui.focus.FocusManager

class ActivityEventHandler(
    val focusManager: FocusManager,
    val kind: Int,
) : () -> Unit {
    override fun invoke() {
        when (kind) {
            0 -> focusManager.clearFocus()
            else -> focusManager.clearFocus()
        }
    }
}
