package com.dalbenex.eltatec

import android.os.Looper
import androidx.compose.runtime.mutableStateOf
import com.dalbenex.eltatec.ui.component.login.LoginViewModel
import com.dalbenex.eltatec.ui.component.login.attemptPnvsAuthenticationFromLogin
import java.time.Duration
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf

class LoginTest : BehindGate() {
    @Test
    fun logInBySmsCodeStoresTheTokensAndOpensTheSocket() {
        logInAndConnect()
        val local = login.loginRepository.localData
        assertTrue(local.accessToken.isNotBlank())
        assertTrue(local.preferences.contains("refreshToken"))
        assertEquals(backend.state.phoneToUser[phone], main.userState.value.userCode)
    }

    @Test
    fun aWrongSmsCodeFailsAndTheRightOneStillWorks() {
        val screen = activity.loginViewModel
        val phone = newPhone()
        screen.acceptTerms()
        screen.sendSmsCode(phone, null)
        await("SMS code sent") { screen.sendSmsCodeResult.value == true }
        val code = backend.smsCode(phone)!!
        screen.login(phone, if (code == "000000") "111111" else "000000")
        await("login failure") { screen.loginResult.value != null }
        assertNull(screen.loginResult.value!!.success)
        assertNotNull(screen.loginResult.value!!.error)
        assertEquals(1, screen.loginErrorSequence)
        // MainActivity.onLoginResult showed the error and let the code step go again.
        assertFalse(screen.loginProcess)
        screen.login(phone, code)
        await("login success") { screen.loginResult.value?.success != null }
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
