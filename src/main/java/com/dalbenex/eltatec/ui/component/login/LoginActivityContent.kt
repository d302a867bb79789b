package com.dalbenex.eltatec.ui.component.login

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.focus.FocusManager
import com.dalbenex.eltatec.ui.component.main.MainActivity
import com.dalbenex.eltatec.utils.pnvs.PnvsCaptchaVerifier

/**
 * Connects the login screen's callbacks to MainActivity. The hoisted states are passed through, so
 * the activity's handlers update the same state this UI reads.
 */
@Composable
fun LoginActivityContent(
    activity: MainActivity,
    agreementAccepted: MutableState<Boolean>,
    focusManager: FocusManager,
    sendingUnlockCode: MutableState<Boolean>,
    sendCodeRemainingSeconds: MutableIntState,
    captchaVerifierRef: MutableState<PnvsCaptchaVerifier?>,
) {
    val loginViewModel = activity.loginViewModel
    // Callbacks read agreementAccepted.value when they run, not at composition, so they always see
    // the current value.
    previewLoginScreen(
        loginViewModel = loginViewModel,
        isNetworkOnline = agreementAccepted.value,
        onBack = { activity.returnMainPageWhenDestinationPresent(focusManager) },
        onSendUserPhoneClick = {
            activity.sendUserPhoneRequest(
                focusManager,
                sendingUnlockCode,
                sendCodeRemainingSeconds,
            )
        },
        onSendAuth = { phone ->
            activity.attemptPnvsAuthenticationFromLogin(
                phone = phone,
                accepted = agreementAccepted.value,
                captchaVerifierRef = captchaVerifierRef,
                onSnackbar = { message -> activity.showSnack(message) },
            )
        },
        onPhoneCodeSubmit = { rawPhoneCode ->
            activity.emailLoginPwdActionSubmit(focusManager, rawPhoneCode)
        },
    )
}
