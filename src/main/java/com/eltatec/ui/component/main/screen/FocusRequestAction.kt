/*
 * Requests focus on the given FocusRequester when invoked; every mode value makes the same
 * request.
 */
package com.eltatec.ui.component.main.screen

import androidx.compose.ui.focus.FocusRequester

class FocusRequestAction(
    private val requester: FocusRequester,
    private val mode: Int,
) : () -> Unit {
    override fun invoke() {
        when (mode) {
            0 -> requester.requestFocus()
            else -> requester.requestFocus()
        }
    }
}
