/*
 * Tracks keyboard visibility in a caller-owned flag: an open keyboard sets it, and a closed
 * keyboard after it was set clears focus through focusManager and then runs clearFocus.
 */
package com.dalbenex.eltatec.utils

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.focus.FocusManager

/** 键盘打开时记下已出现过；之后键盘关闭时清除焦点并回调 [clearFocus]。 */
suspend fun clearFocusOnKeyboardDismissCheck(
    focusManager: FocusManager,
    clearFocus: () -> Unit,
    isKeyboardOpen: State<Boolean>,
    keyboardAppearedSinceLastFocused: MutableState<Boolean>
) {
    if (isKeyboardOpen.value) {
        keyboardAppearedSinceLastFocused.value = true
    } else if (keyboardAppearedSinceLastFocused.value) {
        focusManager.clearFocus()
        clearFocus()
    }
}
