package com.dalbenex.eltatec.ui.component.login

import androidx.compose.ui.focus.FocusManager
import com.dalbenex.eltatec.ui.component.main.MainActivity

class PhoneCodeSubmitAction(
    private val focusManager: FocusManager,
    private val activity: MainActivity
) : Function2<String, String, Unit> {

    override fun invoke(phone: String, code: String) {
        // Focus is cleared first, then login runs with the phone and code exactly as given, with
        // no validation here.
        focusManager.clearFocus()
        activity.loginViewModel.login(phone, code)
    }
}
