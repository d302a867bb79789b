/*
 * Clears a one-shot flag and then refocuses the text field after voice input, swallowing any
 * exception from the request.
 */
package com.dalbenex.eltatec.ui.component.chat

import androidx.compose.runtime.MutableState
import androidx.compose.ui.focus.FocusRequester

internal suspend fun requestFocusAfterVoice(focusFieldAfterVoice: MutableState<Boolean>, textFieldFocus: FocusRequester) { if (focusFieldAfterVoice.value) { focusFieldAfterVoice.value = false; runCatching { textFieldFocus.requestFocus() } } }
