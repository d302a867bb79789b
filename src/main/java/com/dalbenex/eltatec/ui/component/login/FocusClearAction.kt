/*
 * Runs one of three login screen actions picked by the callback code, which also decides what
 * value and focusable hold; the secondary constructor picks code 2.
 */
package com.dalbenex.eltatec.ui.component.login

import androidx.compose.runtime.MutableState
import androidx.compose.ui.focus.FocusManager
import com.dalbenex.eltatec.ui.component.main.MainActivity

class FocusClearAction(
    private val value: Any,
    private val focusable: Any,
    private val callback: Int
) : Function0<Any?> {

    override fun invoke(): Any? {
        when (this.callback) {
            0 -> {
                (this.value as LoginViewModel).selectStep(0)
                (this.focusable as FocusManager).clearFocus()
            }
            // Passes the current text of the state to the stored callback.
            1 -> (this.value as (String) -> Unit).invoke((this.focusable as MutableState<String>).value)
            else -> {
                (this.focusable as FocusManager).clearFocus()
                (this.value as MainActivity).run {
                    loginViewModel.resetLoginState()
                    // Runs after the login state reset, closing the activity and removing its task
                    // from recents.
                    finishAndRemoveTask()
                }
            }
        }
        return Unit
    }

    constructor(focusManager: FocusManager, activity: MainActivity) : this(
        activity as Any,
        focusManager as Any,
        2
    )
}
