/*
 * Wraps a four-string callback so that each call first empties a shared text state and only then
 * passes the arguments on unchanged.
 */
package com.eltatec.ui.component.main.screen

import androidx.compose.runtime.MutableState

/** Clears the state before forwarding the four arguments. */
class ClearingFourArgInvoker(
    val action: (String, String, String, String) -> Unit,
    val state: MutableState<String>,
) : (String, String, String, String) -> Unit {
    override fun invoke(
        userCode: String,
        avatarImageUrl: String,
        channelCode: String,
        headerText: String,
    ) {
        // Because clearing happens first, the state is already empty when the action runs, even if
        // the action reads it.
        state.value = ""
        action(userCode, avatarImageUrl, channelCode, headerText)
    }
}
