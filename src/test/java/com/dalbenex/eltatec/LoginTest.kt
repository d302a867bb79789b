package com.dalbenex.eltatec

import android.Manifest
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.view.WindowManagerGlobal
import android.widget.TextView
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.node.RootForTest
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsConfiguration
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.text.AnnotatedString
import androidx.core.view.children
import com.dalbenex.eltatec.utils.AppFeedback
import java.lang.ref.WeakReference
import com.dalbenex.eltatec.ui.component.login.LoginViewModel
import com.dalbenex.eltatec.ui.component.login.attemptPnvsAuthenticationFromLogin
import java.time.Duration
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.After
import org.junit.Rule
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowChoreographer
import org.robolectric.shadows.ShadowToast

class LoginTest : BehindGate() {
    // The compose views of each test recompose on the rule's clock.
    @get:Rule val compose = createEmptyComposeRule()

    @After
    fun framesBack() = ShadowChoreographer.setPaused(false)

    /** The login screen MainActivity draws with no stored token: the terms' consent, then the number and its send button. */
    private fun sendCodeOnScreen(phone: String) {
        // Its gradient asks for a frame from each frame: frames come as the clocks move (frame()).
        ShadowChoreographer.setPaused(true)
        showActivityContent()
        tap(activity.getString(R.string.login_agree_and_continue))
        type(phone)
        tap(activity.getString(R.string.login_phone_label))
        await("SMS code sent") { frame(); login.sendSmsCodeResult.value == true }
    }

    /** The code step: the code in its field, then its button. */
    private fun submitCodeOnScreen(code: String) {
        type(code)
        tap(activity.getString(R.string.login_code_label))
    }

    /** A node of the activity's drawn content, as its semantics show it (the rule's finders wait for an idle main looper,
     *  which the paused frames never give). */
    private fun node(matches: (SemanticsConfiguration) -> Boolean): SemanticsConfiguration {
        frame()
        fun views(v: View): Sequence<View> = sequenceOf(v) + ((v as? ViewGroup)?.children?.flatMap(::views) ?: emptySequence())
        fun nodes(n: SemanticsNode): Sequence<SemanticsNode> = sequenceOf(n) + n.children.asSequence().flatMap(::nodes)
        return views(activity.window.decorView).filterIsInstance<RootForTest>()
            .flatMap { nodes(it.semanticsOwner.rootSemanticsNode) }.map { it.config }.first(matches)
    }

    private fun tap(label: String) {
        node { it.getOrNull(SemanticsProperties.Text)?.any { t -> t.text == label } == true &&
            SemanticsActions.OnClick in it && SemanticsActions.SetText !in it }[SemanticsActions.OnClick].action!!()
        frame()
    }

    private fun type(text: String) {
        node { SemanticsActions.SetText in it }[SemanticsActions.SetText].action!!(AnnotatedString(text))
        frame()
    }

    private fun frame() {
        compose.mainClock.advanceTimeBy(20)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20))
    }

    @Test
    fun logInBySmsCodeStoresTheTokensAndOpensTheSocket() {
        // Granted already: no permission steps follow the code.
        shadowOf(activity.application).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.POST_NOTIFICATIONS)
        phone = newPhone()
        sendCodeOnScreen(phone)
        submitCodeOnScreen(backend.smsCode(phone)!!)
        await("login result") { frame(); login.loginResult.value != null }
        assertNotNull("login failed: ${login.loginResult.value}", login.loginResult.value?.success)
        connect()
        val local = login.loginRepository.localData
        assertTrue(local.accessToken.isNotBlank())
        assertTrue(local.preferences.contains("refreshToken"))
        assertEquals(backend.state.phoneToUser[phone], main.userState.value.userCode)
    }

    @Test
    fun aWrongSmsCodeShowsTheCredentialsMessageAndTheRightOneStillWorks() {
        // AppFeedback hooks the first Application of the process only; each test has its own.
        AppFeedback.hostApplication = activity.application
        AppFeedback.currentActivityRef = WeakReference(activity)
        shadowOf(activity.application).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.POST_NOTIFICATIONS)
        val phone = newPhone()
        sendCodeOnScreen(phone)
        val code = backend.smsCode(phone)!!
        submitCodeOnScreen(if (code == "000000") "111111" else "000000")
        val message = activity.getString(R.string.login_error_credentials)
        await("wrong code message") { frame(); shown(message) }
        assertNull(login.loginResult.value!!.success)
        // MainActivity.onLoginResult let the code step go again.
        assertFalse(login.loginProcess)
        submitCodeOnScreen(code)
        await("login success") { frame(); login.loginResult.value?.success != null }
    }

    /** Whether AppFeedback showed [message]: as its popup on the activity window, or as its fallback toast. */
    private fun shown(message: String): Boolean {
        val global = WindowManagerGlobal.getInstance()
        return global.viewRootNames.any { (global.getRootView(it) as? TextView)?.text?.toString() == message } ||
            ShadowToast.showedToast(message)
    }

    @Test
    fun loginRulesRefuseBeforeAnythingIsSent() {
        // Nothing goes out before the terms are accepted.
        login.sendSmsCode(newPhone(), null)
        assertNull(login.sendSmsCodeResult.value)

        login.acceptTerms()
        login.sendSmsCode("12345", null)
        assertEquals(R.string.invalid_account_number, login.loginFormState.value?.usernameError)
        assertFalse(LoginViewModel.isValidAccount("1380000000"))
        assertTrue(LoginViewModel.isValidAccount("13800000000"))

        // A code shorter than 6 digits is refused on the screen; a number other than the one the
        // code went to is not tried at all.
        val phone = newPhone()
        login.sendSmsCode(phone, null)
        await("SMS code sent") { login.sendSmsCodeResult.value == true }
        login.login(phone, "123")
        assertEquals(R.string.invalid_password, login.loginFormState.value?.passwordError)
        login.login(newPhone(), backend.smsCode(phone)!!)
        assertFalse(login.loginProcess)
        assertNull(login.loginResult.value)

        // The screen's send: no captcha is set up here (no app id), so the code goes without a captcha
        // token; then the 60 s cooldown holds any further send until it has run out.
        val screen = activity.loginViewModel
        screen.acceptTerms()
        activity.attemptPnvsAuthenticationFromLogin(newPhone(), true, mutableStateOf(null)) {}
        await("screen's code sent") { screen.sendSmsCodeResult.value == true }
        assertEquals(60, screen.smsCooldownSeconds)
        val next = newPhone()
        activity.attemptPnvsAuthenticationFromLogin(next, true, mutableStateOf(null)) {}
        settle(500)
        assertNull(backend.smsCode(next))
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(61))
        assertEquals(0, screen.smsCooldownSeconds)
        activity.attemptPnvsAuthenticationFromLogin(next, true, mutableStateOf(null)) {}
        await("sent after the cooldown") { backend.smsCode(next) != null }
    }
}
