/*
 * Drives the verification-code field. Edits are kept to digits only, and proceeding is allowed
 * only for a 6-digit code while no login is running and the model's SMS number still equals
 * sentPhoneNumber. On proceed, onSubmit gets both the sent number and the code.
 */
package com.dalbenex.eltatec.ui.component.login

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.res.stringResource

internal class LoginCodeInput(
    private val model: LoginViewModel,
    private val codeState: MutableState<String>,
    private val onSubmit: (String, String) -> Unit,
    private val sentPhoneNumber: MutableState<String>
) {
    @Composable
    operator fun invoke(saving: Boolean) {
        // The onValueChange filter rejects a whole edit if it holds any non-digit, so pasting
        // "12a4" leaves the old value unchanged. An empty string passes because all is true on
        // empty input, so the field can be cleared.
        previewLoginInput(
            value = codeState.value,
            onValueChange = { newValue ->
                if (newValue.all { it.isDigit() }) codeState.value = newValue
            },
            label = stringResource(2131952370),
            hint = stringResource(2131952270),
            // a 6-digit code sent to the same number that is currently entered
            canProceed = codeState.value.length == 6 && !model.loginProcess && model.smsPhoneNumber == sentPhoneNumber.value,
            isFetching = model.loginProcess,
            onProceed = { onSubmit(sentPhoneNumber.value, codeState.value) },
            codeEnabled = saving,
            isFakeFocus = true,
            removeErrorFocusKey = model.loginErrorSequence
        )
    }
}
