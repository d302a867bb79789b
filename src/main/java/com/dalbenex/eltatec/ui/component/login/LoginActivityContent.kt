/*
 * Builds the login screen inside a modal bottom sheet that shows a legal document. The class is a
 * composable lambda whose invoke creates the shared states, and the function of the same name maps
 * the screen's callbacks onto activity methods. An integer key requests the sheet: a new nonzero
 * value scrolls the document to the top and shows it, while the close button or a back press hides
 * it. One boolean state picks the sheet's document and header text and also serves as the screen's
 * sending flag.
 */
package com.dalbenex.eltatec.ui.component.login

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.rememberScrollState
import androidx.compose.material.ModalBottomSheetLayout
import androidx.compose.material.ModalBottomSheetValue
import androidx.compose.material.rememberModalBottomSheetState
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.focus.FocusManager
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalFocusManager
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.Dp
import com.dalbenex.eltatec.ui.component.main.MainActivity
import com.dalbenex.eltatec.ui.component.theme.FcRadii
import com.dalbenex.eltatec.ui.component.theme.createTopSquircleShape
import com.dalbenex.eltatec.utils.pnvs.PnvsCaptchaVerifier
import kotlinx.coroutines.launch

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
    // isNetworkOnline is read during composition, so a change to agreementAccepted recomposes the
    // screen, while onSendAuth reads the value only when the callback fires.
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

/**
 * Implements a composable function type, so an instance can be passed wherever a composable lambda
 * is expected.
 */
internal class LoginActivityContent(
    private val activity: MainActivity,
) : @Composable() () -> Unit {
    @Composable
    override fun invoke() {
        activity.SecurityDialogs()
        val context = LocalContext.current
        val focusManager = LocalFocusManager.current
        val coroutineScope = rememberCoroutineScope()
        // Holds the verifier of an authentication attempt, which the content receives as
        // captchaVerifierRef.
        val authInFlightVersionId = remember { mutableStateOf<PnvsCaptchaVerifier?>(null) }
        // Starts false, and the content receives it as agreementAccepted for both the network flag
        // and the accepted argument.
        val appForegrounded = remember { mutableStateOf(false) }

        // Drops the verifier reference when this content leaves composition.
        DisposableEffect(Unit) {
            onDispose { authInFlightVersionId.value = null }
        }

        // With skipHalfExpanded, show() goes straight to the fully expanded state.
        val sheetState = rememberModalBottomSheetState(
            ModalBottomSheetValue.Hidden,
            skipHalfExpanded = true,
        )
        val passwordVisible = rememberSaveable { mutableStateOf(false) }
        val loginScrollState = rememberScrollState()
        // passwordVisible picks the resource id, and the resolved text becomes the sheet's
        // document, so flipping the flag swaps the document.
        val sheetTitle = stringResource(if (passwordVisible.value) 2131952938 else 2131953142)
        val sheetHeading = remember { mutableStateOf<String?>(null) }
        // This is the sheet's request key, and it is also handed to the content as
        // sendCodeRemainingSeconds, so any change to a new nonzero value opens the sheet.
        val sheetRequestKey = remember { mutableIntStateOf(0) }

        // Cada novo pedido (chave > 0) rola o conteudo para o topo e abre a folha.
        LaunchedEffect(sheetRequestKey.intValue) {
            // Zero is the initial value, so the first composition does not open the sheet.
            if (sheetRequestKey.intValue == 0) return@LaunchedEffect
            // The heading and the scroll reset are applied before show(), so the sheet appears
            // already at the top. A key change while show() is suspended cancels this run and
            // starts a new one.
            sheetHeading.value = sheetTitle
            loginScrollState.scrollTo(0)
            sheetState.show()
        }

        // Enabled only while the sheet is visible, so at other times back presses go to other
        // handlers. hide() suspends, which is why it is launched.
        BackHandler(enabled = sheetState.isVisible) {
            coroutineScope.launch { sheetState.hide() }
        }

        val loginSheetElevation = Dp(0f)
        val loginModalSheetShape = createTopSquircleShape(
            FcRadii.sheet, FcRadii.sheet,
        )

        // The sheet and the screen share sheetState, coroutineScope and passwordVisible, so writes
        // made by one side reach the other directly.
        ModalBottomSheetLayout(
            sheetState = sheetState,
            sheetContent = {
                LoginSheetContent(
                    legalText = sheetTitle,
                    agreementScroll = loginScrollState,
                    scope = coroutineScope,
                    legalSheetState = sheetState,
                    agreementAccepted = passwordVisible,
                    agreementDialog = sheetHeading,
                )
            },
            sheetShape = loginModalSheetShape,
            sheetElevation = loginSheetElevation,
            sheetBackgroundColor = MaterialTheme.colorScheme.background,
            sheetContentColor = MaterialTheme.colorScheme.onBackground,
            content = {
                LoginActivityContent(
                    activity = activity,
                    agreementAccepted = appForegrounded,
                    focusManager = focusManager,
                    sendingUnlockCode = passwordVisible,
                    sendCodeRemainingSeconds = sheetRequestKey,
                    captchaVerifierRef = authInFlightVersionId,
                )
            },
        )
        com.dalbenex.eltatec.ui.component.debug.DebugPerformanceOverlay()
    }
}
