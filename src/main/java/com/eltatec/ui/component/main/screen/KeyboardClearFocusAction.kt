/*
 * Keyboard action that clears the current focus through the given FocusManager; every kind value,
 * unknown ones included, does the same, and the action scope is never read.
 */
package com.eltatec.ui.component.main.screen

import androidx.compose.foundation.text.KeyboardActionScope
import androidx.compose.ui.focus.FocusManager

class KeyboardClearFocusAction(
    val focusManager: FocusManager,
    val kind: Int,
) : (KeyboardActionScope) -> Unit {
    override fun invoke(keyboard: KeyboardActionScope) {
        when (kind) {
            0 -> focusManager.clearFocus()

            1 -> focusManager.clearFocus()

            else -> focusManager.clearFocus()
        }
    }
}
