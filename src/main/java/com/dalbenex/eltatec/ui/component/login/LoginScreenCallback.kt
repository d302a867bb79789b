package com.dalbenex.eltatec.ui.component.login

import android.widget.Toast
import androidx.compose.runtime.MutableState
import com.dalbenex.eltatec.R
import com.dalbenex.eltatec.ui.component.main.MainActivity

/**
 * The captcha's failure callback (kind 2, the only kind in use): lowers the launching flag, ends
 * the SMS send and shows why it failed.
 */
class LoginScreenCallback(
    private val activity: MainActivity,
    private val launchingCaptcha: MutableState<Boolean>,
    private val kind: Int,
) : (String) -> Unit {
    override fun invoke(message: String) {
        launchingCaptcha.value = false
        activity.loginViewModel.updateSendSmsCodeProcess(false)
        activity.showSnack(message.ifBlank { activity.getString(R.string.captcha_failed) })
    }
}
