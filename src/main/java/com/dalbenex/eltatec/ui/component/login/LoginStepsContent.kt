/*
 * Builds the vertical list of login steps: agreement, phone number, SMS code and, when the model
 * asks for them, location and notification permission. Each step reads the shared LoginViewModel
 * to decide whether it is the active one, by comparing model.selected with its fixed index, and
 * whether it may be used. Its positive button calls back into the model to advance. Phone and code
 * text live in the caller's MutableState objects, which are passed to several steps, so an edit in
 * one step changes the enabled state of another. All steps share one staggered reveal, so they
 * appear in index order.
 */
package com.dalbenex.eltatec.ui.component.login

import android.animation.ValueAnimator
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.animation.AnimatedVisibilityScope
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusManager
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import com.dalbenex.eltatec.R
import com.dalbenex.eltatec.ui.component.common.rememberStaggeredAppearanceReveal
import com.dalbenex.eltatec.ui.component.common.staggeredAppearance
import com.dalbenex.eltatec.ui.component.theme.FcMotion

@Composable
fun AnimatedVisibilityScope.loginStepsContent(
    model: LoginViewModel,
    busy: Boolean,
    focusManager: FocusManager,
    agreementText: String,
    onAgreementChanged: (Boolean) -> Unit,
    agreementLink: String,
    onAgreementLinkClick: () -> Unit,
    phoneState: MutableState<String>,
    codeState: MutableState<String>,
    onPhoneChanged: (String) -> Unit,
    onCodeSubmitted: (code: String, phoneNumber: String) -> Unit,
    permissionsLauncher: ManagedActivityResultLauncher<Array<String>, Map<String, @JvmSuppressWildcards Boolean>>,
    notificationPermissionLauncher: ManagedActivityResultLauncher<String, Boolean>,
) {
    // Queried on every recomposition. It is false when the system has turned animators off, for
    // example with the animator duration scale set to zero, and the result decides how the shared
    // reveal below is set up.
    val areAnimatorsEnabled = ValueAnimator.areAnimatorsEnabled()
    // One reveal state drives every step shown; only their staggerIndex differs.
    val stepAppearanceReveal = rememberStaggeredAppearanceReveal(areAnimatorsEnabled)
    Column(
        modifier = Modifier.padding(top = 48.dp),
        verticalArrangement = Arrangement.spacedBy(16.dp),
        horizontalAlignment = Alignment.Start,
    ) {
        // Step 0 is locked while any request, SMS send or login runs, and after the code is
        // verified, when it is also drawn at half alpha.
        LoginStep(
            active = model.selected == 0,
            enabled = !busy && !model.requestingSmsState.value && !model.loginProcess && !model.hasVerifiedCode,
            title = stringResource(R.string.label_about_friends_cafe),
            negativeButtonText = stringResource(R.string.label_about_friends_cafe),
            onPositiveClick = { model.next(focusManager) },
            modifier = Modifier.staggeredAppearance(
                revealed = stepAppearanceReveal,
                staggerIndex = 0,
                animationSpec = FcMotion.springSpecMediumDefault(),
            ),
            alphaFactor = if (model.hasVerifiedCode) 0.5f else 1f,
        ) {
            // Returns step content that is invoked at once with the argument LoginStep passes to
            // this lambda.
            LoginAgreementContent(
                termsName = agreementText,
                onTermsChecked = onAgreementChanged,
                privacyName = agreementLink,
                onConsentClick = onAgreementLinkClick,
                model = model,
            )(it)
        }

        // Step 1 opens only after the terms are accepted, and stays locked once the code is
        // verified.
        LoginStep(
            active = model.selected == 1,
            enabled = model.termsAccepted && !model.hasVerifiedCode,
            title = stringResource(R.string.label_sms_verification),
            negativeButtonText = stringResource(R.string.button_send_sms_verification_code),
            onPositiveClick = { model.next() },
            modifier = Modifier.staggeredAppearance(
                revealed = stepAppearanceReveal,
                staggerIndex = 1,
                animationSpec = FcMotion.springSpecMediumDefault(),
            ),
        ) {
            LoginPhoneInput(
                model = model,
                enabled = busy,
                phoneNumber = phoneState,
                sentPhoneNumber = codeState,
                onPhoneChanged = onPhoneChanged,
            )(it)
        }

        // Example: an SMS is sent to one number, then the field is edited to another.
        // smsPhoneNumber now differs from phoneState, so this step locks until the field matches
        // again. An empty field always locks it.
        LoginStep(
            active = model.selected == 2,
            enabled = model.termsAccepted &&
                model.smsPhoneNumber == phoneState.value &&
                phoneState.value.isNotEmpty() &&
                !model.hasVerifiedCode,
            title = stringResource(R.string.label_enter_verification_code),
            negativeButtonText = stringResource(R.string.button_verify_sms_code),
            onPositiveClick = { model.next() },
            modifier = Modifier.staggeredAppearance(
                revealed = stepAppearanceReveal,
                staggerIndex = 2,
                animationSpec = FcMotion.springSpecMediumDefault(),
            ),
        ) {
            LoginCodeInput(
                model = model,
                codeState = codeState,
                onSubmit = onCodeSubmitted,
                sentPhoneNumber = phoneState,
            )(it)
        }

        // Optional steps keep their fixed indices 3 and 4, so hiding one leaves a gap in selected
        // values and stagger order instead of renumbering.
        if (model.showsLocationStep) {
            // Unlike the first three steps, this step leaves its enabled state wholly to
            // model.isPendingStep.
            LoginStep(
                active = model.selected == 3,
                enabled = model.isPendingStep(3),
                title = stringResource(R.string.label_location_permission_steps),
                negativeButtonText = stringResource(R.string.button_request_location_permission),
                onPositiveClick = { model.onPermissionStepClick(2) },
                modifier = Modifier.staggeredAppearance(
                    revealed = stepAppearanceReveal,
                    staggerIndex = 3,
                    animationSpec = FcMotion.springSpecMediumDefault(),
                ),
            ) {
                LoginLocationStep(
                    model = model,
                    launcher = permissionsLauncher,
                )(it)
            }
        }

        // Shown independently of the location step; either, both or neither may appear.
        if (model.showsNotificationStep) {
            LoginStep(
                active = model.selected == 4,
                enabled = model.isPendingStep(4),
                title = stringResource(R.string.label_notification_permission_steps),
                negativeButtonText = stringResource(R.string.button_request_notification_permission),
                onPositiveClick = { model.onPermissionStepClick(3) },
                modifier = Modifier.staggeredAppearance(
                    revealed = stepAppearanceReveal,
                    staggerIndex = 4,
                    animationSpec = FcMotion.springSpecMediumDefault(),
                ),
            ) {
                LoginNotificationStep(
                    model = model,
                    launcher = notificationPermissionLauncher,
                )(it)
            }
        }
    }
}
