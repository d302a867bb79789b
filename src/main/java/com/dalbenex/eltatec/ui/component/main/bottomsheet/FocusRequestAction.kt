/*
 * Zero-argument callback. For caseId 0 or 1 it requests focus on the captured FocusRequester; for
 * any other caseId it invokes the captured function. Every case returns Unit.
 */
package com.dalbenex.eltatec.ui.component.main.bottomsheet

import androidx.compose.ui.focus.FocusRequester

class FocusRequestAction(
    private val action: Any,
    private val caseId: Int,
) : Function0<Any?> {

    override fun invoke(): Any? =
        when (caseId) {
            0 -> {
                (action as FocusRequester).requestFocus()
                Unit
            }

            1 -> {
                (action as FocusRequester).requestFocus()
                Unit
            }

            else -> {
                (action as Function0<Any?>).invoke()
                Unit
            }
        }
}
