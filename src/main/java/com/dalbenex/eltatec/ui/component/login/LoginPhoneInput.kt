/*
 * Drives the phone-number field. Any edit stores the new text and clears sentPhoneNumber, which
 * the code input compares with the model's SMS number before it allows a submit. Proceeding passes
 * the current number to onPhoneChanged.
 */
package com.dalbenex.eltatec.ui.component.login

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.res.stringResource

internal class LoginPhoneInput(
    private val model: LoginViewModel,
    private val enabled: Boolean,
    private val phoneNumber: MutableState<String>,
    private val sentPhoneNumber: MutableState<String>,
    private val onPhoneChanged: (String) -> Unit
) {
    @Composable
    operator fun invoke(saving: Boolean) {
        // canProceed checks the raw length, with no digit filter, so exactly 11 characters are
        // needed: 10 or 12 disables it. The spinner follows requestingSmsState, while canProceed
        // checks the separate sendSmsCodeProcess flag.
        previewLoginInput(
            value = phoneNumber.value,
            onValueChange = {
                phoneNumber.value = it
                sentPhoneNumber.value = ""
            },
            label = stringResource(2131952367),
            hint = stringResource(2131952179),
            // an 11-digit number is required before a code can be requested
            canProceed = phoneNumber.value.length == 11 && !model.sendSmsCodeProcess,
            isFetching = model.requestingSmsState.value,
            onProceed = { onPhoneChanged(phoneNumber.value) },
            codeEnabled = saving,
            smsCooldownSeconds = model.smsCooldownSeconds
        )
    }
}
