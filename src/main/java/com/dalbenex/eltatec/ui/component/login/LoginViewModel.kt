/*
 * Drives a login pager. Step 0 is terms acceptance, step 1 is account entry and SMS code request,
 * step 2 is code verification, and steps 3 and 4 are optional location and notification permission
 * steps that must finish before the login result is published. Compose state holds the flags the
 * UI reads, while LiveData carries form errors, SMS outcomes and the final LoginResult. login()
 * stores verifiedLogin, then each entry that startSetupSteps put in pendingSteps must be removed
 * through completeStep before completeLogin emits. Repository calls run in viewModelScope between
 * EspressoIdlingResource acquire and release calls.
 */
package com.dalbenex.eltatec.ui.component.login

import android.util.Patterns
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.annotation.VisibleForTesting
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.focus.FocusManager
import androidx.core.content.edit
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.viewModelScope
import com.dalbenex.eltatec.EltaTecApplication
import com.dalbenex.eltatec.R
import com.dalbenex.eltatec.data.ResultState
import com.dalbenex.eltatec.data.repository.LoginRepository
import com.dalbenex.eltatec.ui.base.BaseViewModel
import com.dalbenex.eltatec.utils.EspressoIdlingResource
import com.dalbenex.eltatec.utils.MapboxInitHelper
import dagger.hilt.android.lifecycle.HiltViewModel
import javax.inject.Inject
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

@HiltViewModel
class LoginViewModel @Inject constructor(val loginRepository: LoginRepository) : BaseViewModel() {

    companion object {
        /**
         * An account containing '@' must match the platform email pattern. Any other account
         * passes only when it is exactly 11 characters long, so "12345678901" passes and
         * "1234567890" fails.
         */
        fun isValidAccount(account: String): Boolean {
            return if(account.contains('@')) {
                Patterns.EMAIL_ADDRESS.matcher(account).matches()
            } else {
                account.isNotBlank() && account.length == 11
            }
        }
    }

    /**
     * Starts from the persisted status so the UI has a value before checkAppVersion returns; that
     * check only writes back values in 0..2.
     */
    var appVersionStatus by mutableIntStateOf(loginRepository.localData.appVersionStatus)
        private set
    private var appVersionJob: Job? = null

    /**
     * noNeedLogin is this same object, exposed read-only.
     */
    val hasRefreshToken = MutableLiveData<Boolean>()
    val noNeedLogin: LiveData<Boolean> = hasRefreshToken

    // agree Terms and Service flag
    var termsAccepted by mutableStateOf(false)
        private set

    /**
     * Set only by a successful login(). hasVerifiedCode reads it, and selectStep, isPendingStep
     * and completeLogin change behavior on it.
     */
    private var verifiedLogin: LoggedInUserView? by mutableStateOf(null)

    @VisibleForTesting
    private val _loginForm = MutableLiveData<LoginFormState>()
    val loginFormState: LiveData<LoginFormState> = _loginForm

    @VisibleForTesting
    private val _loginResult = MutableLiveData<LoginResult>()
    val loginResult: LiveData<LoginResult> = _loginResult

    private val _sendSmsCodeError = MutableLiveData<Int>()
    val sendSmsCodeError: LiveData<Int> = _sendSmsCodeError

    private val _sendSmsCodeResult = MutableLiveData<Boolean>()
    val sendSmsCodeResult: LiveData<Boolean> = _sendSmsCodeResult

    private var requestingPermission by mutableStateOf(false)

    /**
     * Exposed so the UI can observe it; requestingSms delegates to the same state object.
     */
    val requestingSmsState = mutableStateOf(false)
    private var requestingSms by requestingSmsState

    var smsCooldownSeconds by mutableIntStateOf(0)
        private set

    var sendSmsCodeProcess by mutableStateOf(false)
        private set

    private var smsCooldownJob: Job? = null

    // Keep the validated phone number after send code so registration
    // can continue through location/notification steps before completeLogin().
    var smsPhoneNumber by mutableStateOf("")
        private set

    val hasVerifiedCode: Boolean
        get() = verifiedLogin != null

    /**
     * Makes startSetupSteps fill pendingSteps at most once; both reset methods set it back to
     * false.
     */
    private var setupStepsRequested = false

    var hasCompletedLogin by mutableStateOf(false)

    // Incremented on every login error.
    var loginErrorSequence by mutableIntStateOf(0)
        private set

    var loginProcess by mutableStateOf(false)
        private set

    /**
     * termsAccepted must be set before checkAppVersion runs, since that call returns early when
     * neither the flag nor the stored preference is set.
     */
    fun acceptTerms() {
        loginRepository.localData.preferences.edit {
            putBoolean("privacy_policy_agreed", true)
        }
        termsAccepted = true
        selected = 1
        checkAppVersion()  // 同意后才调用版本检查
    }

    // Runs only once the terms are accepted and no check is still running.
    fun checkAppVersion() {
        // The stored preference alone is enough, so a user who agreed earlier is checked without
        // accepting again.
        if (!termsAccepted && !loginRepository.localData.preferences.getBoolean("privacy_policy_agreed", false)) return
        if (appVersionJob?.isActive == true) return

        val version = "1434 1231"
        appVersionJob = viewModelScope.launch {
            EspressoIdlingResource.acquire()
            try {
                loginRepository.checkAppVersionGeneral(version).collect { result ->
                    val status = result.data
                    // Failures, null data and statuses outside 0..2 leave both appVersionStatus
                    // and the stored preferences unchanged.
                    if (result is ResultState.Success && status != null && status in 0..2) {
                        appVersionStatus = status
                        loginRepository.localData.preferences.edit {
                            putString("app_version_checked_build", "20261118:1434 1231")
                            putInt("app_version_status", status)
                        }
                    }
                }
            } finally {
                // Runs on success, exception or cancellation, which keeps acquire and release
                // balanced.
                EspressoIdlingResource.release()
            }
        }
    }

    fun completeLogin() {
        val loggedInUser = verifiedLogin
        // Called from both login() and completeStep(), so the result is published by whichever of
        // them sees the user verified and no steps left.
        if(loggedInUser == null || pendingSteps.isNotEmpty()) return

        _loginResult.value = LoginResult(loggedInUser)
    }

    /**
     * Logs out fully: clears stored credentials and consent, stops the cooldown, and returns every
     * flag and LiveData to its start value.
     */
    fun clearSession() {
        loginRepository.localData.clearCredentials()

        val localData = loginRepository.localData
        localData.preferences.edit {
            remove("privacy_policy_agreed")
        }
        localData.preferences.edit {
            remove("usernameCid")
        }

        MapboxInitHelper.initialized = false

        smsCooldownJob?.cancel()
        smsCooldownSeconds = 0
        requestingSms = false
        hasCompletedLogin = false
        termsAccepted = false
        smsPhoneNumber = ""
        loginErrorSequence = 0
        loginProcess = false
        verifiedLogin = null
        requestingPermission = false
        setupStepsRequested = false
        showsLocationStep = false
        showsNotificationStep = false
        pendingSteps.clear()
        // Replaces any earlier success with an empty result, so the LiveData no longer holds the
        // old user.
        _loginResult.value = LoginResult(error = null)
        _sendSmsCodeResult.value = null
        _sendSmsCodeError.value = null
        sendSmsCodeProcess = false
        // Always accepted here, because verifiedLogin is already null and position 0 passes the
        // pre-login branch.
        selectStep(0)
        // Recomputed after clearCredentials from whether the preferences still contain the key.
        hasRefreshToken.value = loginRepository.localData.preferences.contains("refreshToken")
        EltaTecApplication.webSocketClient.resetVerification()

    }

    /**
     * Reset login-related state without touching the broader clearSession() flow.
     */
    fun resetLoginState() {
        smsCooldownJob?.cancel(); smsCooldownSeconds = 0
        sendSmsCodeProcess = false
        // Unlike clearSession, this writes false instead of removing the key. It also leaves
        // loginProcess, loginErrorSequence and hasCompletedLogin as they are, and sets selected
        // directly.
        loginRepository.localData.preferences.edit {
            putBoolean("privacy_policy_agreed", false)
        }
        termsAccepted = false
        smsPhoneNumber = ""
        verifiedLogin = null
        requestingPermission = false
        setupStepsRequested = false
        showsLocationStep = false
        showsNotificationStep = false
        pendingSteps.clear()
        selected = 0
    }

    fun login(username: String, password: String) {
        // The username must be the one sendSmsCode last succeeded for. Calls are also ignored
        // while one is already running or after verification.
        if (!termsAccepted || loginProcess || hasVerifiedCode || smsPhoneNumber != username) {
            return
        }
        if (!isValidAccount(username)) {
            _loginForm.value = LoginFormState(usernameError = R.string.invalid_username)
            return
        }
        // Inputs shorter than 6 characters are rejected without a network call.
        if (password.length < 6) {
            _loginForm.value = LoginFormState(passwordError = R.string.invalid_password)
            return
        }

        loginProcess = true
        viewModelScope.launch {
            EspressoIdlingResource.acquire()
            try {
                loginRepository.login(username, password).collect { result ->
                    if (result is ResultState.Success) {
                        // Assumes a success always carries data.
                        verifiedLogin = LoggedInUserView(accessToken = result.data!!.accessToken)
                        // With setup steps queued, the pager jumps to the first one and
                        // completeLogin returns early. With none queued, the result is emitted at
                        // once and loginProcess stays true until clearLoginProcess or a reset.
                        val nextStep = pendingSteps.firstOrNull()
                        if(nextStep != null) {
                            selected = nextStep
                            loginProcess = false
                        }
                        completeLogin()
                    } else { // error
                        // The counter changes even when the same errorCode repeats, so observers
                        // still see a new value.
                        loginErrorSequence++
                        _loginResult.value = LoginResult(error = (result as? ResultState.Fail)?.errorCode ?: R.string.login_failed)
                    }
                }
            } finally {
                EspressoIdlingResource.release()
            }
        }
    }

    fun sendSmsCode(username: String, captchaToken: String?) {
        if(!termsAccepted) return

        if (!isValidAccount(username)) {
            _loginForm.value = LoginFormState(usernameError = R.string.invalid_account_number)
            return
        }

        // The collector sets this back to false on the first result.
        requestingSms = true
        viewModelScope.launch {
            // Turned on here but not turned off on failure. Only updateSendSmsCodeProcess(false),
            // the end of the cooldown or a reset clears it.
            updateSendSmsCodeProcess(true)
            EspressoIdlingResource.acquire()
            try {
                loginRepository.sendSmsCode(username, captchaToken).collect { result ->
                    requestingSms = false
                    // Drops the outcome if a reset withdrew acceptance while the request was in
                    // flight.
                    if(!termsAccepted) return@collect
                    if (result is ResultState.Success) {
                        smsPhoneNumber = username
                        _sendSmsCodeError.value = null
                        _sendSmsCodeResult.value = true
                    } else {
                        val errId = (result as? ResultState.Fail)?.errorCode ?: R.string.sent_verification_failed
                        _sendSmsCodeError.value = errId
                        _sendSmsCodeResult.value = false
                    }
                }
            } finally {
                EspressoIdlingResource.release()
            }
        }
    }

    fun startSmsCooldown() {
        // Cancel the previous job to avoid stacking if called multiple times
        smsCooldownJob?.cancel()
        smsCooldownJob = viewModelScope.launch {
            // Counts 60 down to 1, one second per tick, so the display reaches 0 about 60 seconds
            // later and then re-enables sending.
            for (i in 60 downTo 1) {
                smsCooldownSeconds = i
                delay(1000L)
            }
            smsCooldownSeconds = 0
            sendSmsCodeProcess = false
        }
    }

    fun clearLoginProcess() {
        loginProcess = false
    }

    fun updateSendSmsCodeProcess(value: Boolean) {
        sendSmsCodeProcess = value
        if(!value) requestingSms = false
    }

    //-----------------------------------------------------------------
    // Currently selected pager step
    var selected by mutableIntStateOf(0)
        private set

    private val pendingSteps = mutableStateListOf<Int>()
    var showsLocationStep by mutableStateOf(false)
        private set
    var showsNotificationStep by mutableStateOf(false)
        private set

    /**
     * After verification, only the head of pendingSteps is accepted; with [3, 4], a request for 4
     * is ignored until 3 is completed. Before verification, 0 is always allowed, 1 needs accepted
     * terms, and 2 also needs a number the code was sent to. Any other request is silently
     * ignored.
     */
    fun selectStep(position: Int){
        when {
            hasVerifiedCode && position == pendingSteps.firstOrNull() -> {
                // Only after login success and only to the next unfinished setup step.
                selected = position
            }
            !hasVerifiedCode && (position == 0 ||
                (termsAccepted && (position == 1 ||
                (position == 2 && smsPhoneNumber.isNotEmpty())))) -> {
                // Before login, the "next" destination is fixed by registration progress:
                // terms(0) -> phone(1) -> verification code(2).
                selected = position
            }
        }
    }

    // The step buttons move on as selectStep allows: terms(0) -> phone(1) -> code(2).
    fun next(focusManager: FocusManager? = null) {
        // Focus is cleared even when selectStep rejects the move.
        focusManager?.clearFocus()
        selectStep(selected + 1)
    }

    // A permission step's button passes the step before it, as next() does.
    fun onPermissionStepClick(previousStep: Int) = selectStep(previousStep + 1)

    fun requestPermission(launcher: ManagedActivityResultLauncher<*, *>, key: PermissionKey) {
        // Notification maps to 0 and every other key maps to 1.
        PermissionRequestAction(this, launcher, if (key == PermissionKey.Notification) 0 else 1).invoke()
    }

    fun startSetupSteps(showsLocation: Boolean, showsNotification: Boolean) {
        if (setupStepsRequested) return

        setupStepsRequested = true
        showsLocationStep = showsLocation
        showsNotificationStep = showsNotification
        // Location is queued before notification, so with both flags true pendingSteps becomes [3,
        // 4] and location comes first.
        if (showsLocation) pendingSteps.add(3)
        if (showsNotification) pendingSteps.add(4)
    }

    fun shouldRequestPermission(requestedStep: Int): Boolean {
        // Returns true at most once per step, until completeStep clears requestingPermission.
        if (!isPendingStep(requestedStep) || requestingPermission) return false

        requestingPermission = true
        return true
    }

    fun isPendingStep(requestedStep: Int): Boolean {
        return hasVerifiedCode && pendingSteps.firstOrNull() == requestedStep
    }

    fun completeStep(requestedStep: Int) {
        requestingPermission = false
        // The flag is cleared for any step, but removal happens only when the step is the current
        // head, so a late or duplicate callback cannot skip a step.
        if (pendingSteps.firstOrNull() != requestedStep) return

        pendingSteps.removeAt(0)
        // After the last step is removed, selected keeps its value and completeLogin publishes the
        // result.
        pendingSteps.firstOrNull()?.let { selected = it }
        completeLogin()
    }
}
