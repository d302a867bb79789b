package com.dalbenex.eltatec.ui.component.login

import android.widget.Toast
import androidx.activity.compose.BackHandler
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.animation.AnimatedVisibility
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Close
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.focus.FocusManager
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalFocusManager
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import com.dalbenex.eltatec.PNVS_CAPTCHA_APP_ID
import com.dalbenex.eltatec.PNVS_CAPTCHA_SCENE_CODE
import com.dalbenex.eltatec.R
import com.dalbenex.eltatec.ui.component.main.MainActivity
import com.dalbenex.eltatec.utils.pnvs.PnvsCaptchaVerifier

/** Shows the login screen (agreement sheet and steps) as the activity's content. */
fun MainActivity.setLoginActivityContent() {
    // A class of composable function type has no Function2 bridge: its invoke is called directly.
    setAppContent { LoginActivityContent(this)() }
}

/** Back on the login screen resets the login and closes the task. */
fun MainActivity.returnMainPageWhenDestinationPresent(focusManager: FocusManager) {
    FocusClearAction(focusManager, this).invoke()
}

/**
 * Opens the agreement sheet: focus is cleared, the sheet's accepted flag follows the terms and a
 * new sheet request is counted.
 */
fun MainActivity.sendUserPhoneRequest(
    focusManager: FocusManager,
    agreementAccepted: MutableState<Boolean>,
    sheetRequest: MutableIntState,
) {
    focusManager.clearFocus()
    agreementAccepted.value = loginViewModel.termsAccepted
    sheetRequest.intValue++
}

/**
 * Requests an SMS code for [phone]. With a captcha set up it runs first and its token goes with
 * the request; without one the request goes without a token.
 */
fun MainActivity.attemptPnvsAuthenticationFromLogin(
    phone: String,
    accepted: Boolean,
    captchaVerifierRef: MutableState<PnvsCaptchaVerifier?>,
    onSnackbar: (String) -> Unit,
) {
    if (!(accepted || loginViewModel.termsAccepted) || loginViewModel.sendSmsCodeProcess) return
    if (PNVS_CAPTCHA_APP_ID.isBlank()) {
        loginViewModel.sendSmsCode(phone, null)
        return
    }
    loginViewModel.updateSendSmsCodeProcess(true)
    val verifier = captchaVerifierRef.value ?: PnvsCaptchaVerifier(this).also { captchaVerifierRef.value = it }
    verifier.verify(
        PNVS_CAPTCHA_APP_ID,
        PNVS_CAPTCHA_SCENE_CODE,
        { token -> loginViewModel.sendSmsCode(phone, token) },
        { message ->
            loginViewModel.updateSendSmsCodeProcess(false)
            onSnackbar(message)
        },
    )
}

/** Logs in with the code sent to the number the SMS went to. */
fun MainActivity.emailLoginPwdActionSubmit(focusManager: FocusManager, rawPhoneCode: String) {
    PhoneCodeSubmitAction(focusManager, this).invoke(loginViewModel.smsPhoneNumber, rawPhoneCode.trim())
}

fun MainActivity.showSnack(message: String) {
    Toast.makeText(this, message, Toast.LENGTH_SHORT).show()
}

/**
 * The login steps over the gradient background. The phone and code fields live here; sending a
 * code goes through [onSendAuth] with the typed number. [isNetworkOnline] is not read.
 */
@Composable
fun previewLoginScreen(
    loginViewModel: LoginViewModel,
    isNetworkOnline: Boolean,
    onBack: () -> Unit,
    onSendUserPhoneClick: () -> Unit,
    onSendAuth: (String) -> Unit,
    onPhoneCodeSubmit: (String) -> Unit,
) {
    val context = LocalContext.current
    val focusManager = LocalFocusManager.current
    val phoneState = remember { mutableStateOf("") }
    val codeState = remember { mutableStateOf("") }
    val permissionsLauncher = rememberLauncherForActivityResult(
        ActivityResultContracts.RequestMultiplePermissions(),
    ) { PermissionAnswerSaver(context, loginViewModel, 0).invoke(it) }
    val notificationPermissionLauncher = rememberLauncherForActivityResult(
        ActivityResultContracts.RequestPermission(),
    ) { PermissionAnswerSaver(context, loginViewModel, 1).invoke(it) }
    BackHandler(onBack = onBack)
    Box(modifier = Modifier.fillMaxSize()) {
        LoginGradientBackground(modifier = Modifier.fillMaxSize())
        Column(
            modifier = Modifier
                .fillMaxSize()
                .verticalScroll(rememberScrollState())
                .padding(horizontal = 24.dp),
        ) {
            AnimatedVisibility(visible = true) {
                loginStepsContent(
                    model = loginViewModel,
                    busy = loginViewModel.sendSmsCodeProcess,
                    focusManager = focusManager,
                    agreementText = stringResource(R.string.login_terms_name),
                    onAgreementChanged = { onSendUserPhoneClick() },
                    agreementLink = stringResource(R.string.experience_privacy_policy_title),
                    onAgreementLinkClick = { loginViewModel.acceptTerms() },
                    phoneState = phoneState,
                    codeState = codeState,
                    onPhoneChanged = onSendAuth,
                    onCodeSubmitted = { _, code -> onPhoneCodeSubmit(code) },
                    permissionsLauncher = permissionsLauncher,
                    notificationPermissionLauncher = notificationPermissionLauncher,
                )
            }
        }
    }
}

/**
 * One login step: its title, and while it is the selected step its content. An unselected step
 * that can be reached shows a button for [onPositiveClick]. A locked step is drawn at half
 * opacity, times [alphaFactor].
 */
@Composable
fun LoginStep(
    active: Boolean,
    enabled: Boolean,
    title: String,
    negativeButtonText: String,
    onPositiveClick: () -> Unit,
    modifier: Modifier = Modifier,
    alphaFactor: Float = 1f,
    content: @Composable (Boolean) -> Unit,
) {
    Column(
        modifier = modifier
            .fillMaxWidth()
            .alpha(alphaFactor * if (enabled || active) 1f else 0.5f),
        verticalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        Text(text = title, color = Color.White, style = MaterialTheme.typography.titleMedium)
        if (active) {
            content(enabled)
        } else if (enabled) {
            TextButton(onClick = onPositiveClick) {
                Text(text = negativeButtonText, color = Color.White)
            }
        }
    }
}

/** A login step's reveal: [content], at least [minHeight] tall; a tap on it runs [onReveal]. */
@Composable
@JvmName("LoginStepRevealLayout")
fun LoginStepRevealLayout(onReveal: () -> Unit, minHeight: Dp, modifier: Modifier = Modifier, content: @Composable () -> Unit) {
    Box(modifier.heightIn(min = minHeight).clickable(onClick = onReveal)) { content() }
}

/**
 * A text field with its label and a proceed button. The button waits out [smsCooldownSeconds]
 * and shows progress while [isFetching].
 */
@Composable
fun previewLoginInput(
    value: String,
    onValueChange: (String) -> Unit,
    label: String,
    hint: String,
    canProceed: Boolean,
    isFetching: Boolean,
    onProceed: () -> Unit,
    codeEnabled: Boolean,
    isFakeFocus: Boolean = false,
    removeErrorFocusKey: Int = 0,
    smsCooldownSeconds: Int = 0,
) {
    Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
        OutlinedTextField(
            value = value,
            onValueChange = onValueChange,
            modifier = Modifier.fillMaxWidth(),
            enabled = codeEnabled,
            label = { Text(label) },
            placeholder = { Text(hint) },
            singleLine = true,
            isError = removeErrorFocusKey > 0 && isFakeFocus && value.isEmpty(),
            keyboardOptions = KeyboardOptions(
                keyboardType = if (isFakeFocus) KeyboardType.NumberPassword else KeyboardType.Phone,
            ),
        )
        Row(verticalAlignment = Alignment.CenterVertically) {
            Button(
                onClick = onProceed,
                enabled = codeEnabled && canProceed && !isFetching && smsCooldownSeconds == 0,
            ) {
                Text(if (smsCooldownSeconds > 0) "$smsCooldownSeconds s" else label)
            }
            if (isFetching) {
                Spacer(modifier = Modifier.width(12.dp))
                CircularProgressIndicator(modifier = Modifier.size(20.dp), color = Color.White)
            }
        }
    }
}

/** A permission step's button, with its icon. */
@Composable
fun previewLoginStepButton(
    text: String,
    icon: ImageVector,
    requestPermission: () -> Unit,
) {
    Button(onClick = requestPermission) {
        Icon(imageVector = icon, contentDescription = null)
        Spacer(modifier = Modifier.width(8.dp))
        Text(text)
    }
}

/** A link that opens one of the agreement documents. */
@Composable
fun previewAgreementDocumentLink(
    text: String,
    documentLabel: String,
    onOpen: () -> Unit,
) {
    TextButton(onClick = onOpen) {
        Text(text = text, color = Color.White)
    }
}

@Composable
fun previewConsentButton(
    text: String,
    modifier: Modifier = Modifier,
    onClick: () -> Unit,
) {
    Button(onClick = onClick, modifier = modifier) {
        Text(text)
    }
}

@Composable
fun closeIcon() {
    Icon(imageVector = Icons.Rounded.Close, contentDescription = stringResource(R.string.experience_close))
}

/** Empties a login field's text when the field leaves composition. */
class LoginScreenOnDispose(private val state: MutableState<Any?>) : DisposableEffectResult {
    override fun dispose() {
        state.value = ""
    }
}
