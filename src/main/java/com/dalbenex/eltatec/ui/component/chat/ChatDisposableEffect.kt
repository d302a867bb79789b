/*
 * Holds four effect bodies chosen by `kind`. Kinds 0 to 2 run inside a `DisposableEffect` and
 * return its `onDispose` result. Kind 0 resets voice input when the chat leaves. Kind 1 registers
 * which icons a menu item has. Kind 2 claims a traveling-layout slot by role. Each undoes its
 * registration on dispose. Kind 3, built by the secondary constructor, is a phone submit handler:
 * it guards against repeat sends and starts captcha verification, rolling its flags back if the
 * launch throws.
 */
package com.dalbenex.eltatec.ui.component.chat

import androidx.compose.runtime.DisposableEffectScope
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.focus.FocusManager
import com.dalbenex.eltatec.PNVS_CAPTCHA_APP_ID
import com.dalbenex.eltatec.PNVS_CAPTCHA_SCENE_CODE
import com.dalbenex.eltatec.R
import com.dalbenex.eltatec.ui.component.common.MenuIconColumns
import com.dalbenex.eltatec.ui.component.common.TravelingCardRole
import com.dalbenex.eltatec.ui.component.common.TravelingLayoutContent
import com.dalbenex.eltatec.ui.component.login.LoginScreenCallback
import com.dalbenex.eltatec.ui.component.main.MainActivity
import com.dalbenex.eltatec.utils.AppFeedback
import com.dalbenex.eltatec.utils.pnvs.PnvsCaptchaVerifier

class ChatDisposableEffect(
    @JvmField val subject: Any?,
    @JvmField val stateA: Any?,
    @JvmField val stateB: Any?,
    @JvmField val extra: Any?,
    @JvmField val kind: Int,
) : (Any?) -> Any? {
    /**
     * Maps activity to `subject`, launchingCaptcha to `stateA`, captchaVerifier to `stateB` and
     * focusManager to `extra`, and always sets kind 3.
     */
    constructor(
        activity: MainActivity,
        focusManager: FocusManager,
        launchingCaptcha: MutableState<*>,
        captchaVerifier: MutableState<*>,
    ) : this(activity, launchingCaptcha, captchaVerifier, focusManager, 3)

    override fun invoke(p1: Any?): Any? {
        return when (kind) {
            0 -> {
                val viewModel = subject as ChatViewModel
                val launcher = stateA as MutableState<String>
                val voiceContext = stateB as MutableState<String>
                val voiceToPersist = extra as State<String?>
                (p1 as DisposableEffectScope).onDispose {
                    // Recording is cancelled and the draft discarded, then both text states are
                    // emptied. All of this happens only when the effect leaves composition.
                    viewModel.cancelVoiceRecording()
                    viewModel.discardVoiceDraft()
                    launcher.value = ""
                    voiceContext.value = ""
                    // `voiceToPersist` is read at dispose time, so the latest pending path is the
                    // one dropped.
                    cancelPersistVoice(voiceToPersist.value)
                }
            }
            1 -> {
                val colors = subject as MenuIconColumns?
                val leadingIcon = stateB as Function2<*, *, *>?
                val trailingIcon = extra as Function2<*, *, *>?
                val scope = p1 as DisposableEffectScope
                // A null `colors` skips registration, and the safe calls in `onDispose` make
                // disposal a no-op too. The pair records whether a leading and a trailing icon
                // exist, keyed by `stateA`. A repeated key overwrites the earlier entry.
                if (colors != null) {
                    colors.columns[stateA] = Pair(leadingIcon != null, trailingIcon != null)
                }
                scope.onDispose {
                    colors?.columns?.remove(stateA)
                }
            }
            2 -> {
                val content = subject as TravelingLayoutContent
                val role = stateB as TravelingCardRole
                val slotKey = extra as String
                val scope = p1 as DisposableEffectScope
                // A FEED role makes `stateA` the feed owner, and every other role makes it the
                // detail owner. Either way it replaces any previous owner. Disposal hands the slot
                // back through `releaseSlot` with the same key.
                content.holders[stateA] = role
                if (role == TravelingCardRole.FEED) {
                    content.feedOwner = stateA
                } else {
                    content.detailOwner = stateA
                }
                scope.onDispose {
                    content.releaseSlot(stateA, slotKey)
                }
            }
            else -> {
                val context = subject as MainActivity
                val focusManager = extra as FocusManager
                val launchingCaptcha = stateA as MutableState<Boolean>
                val captchaVerifier = stateB as MutableState<PnvsCaptchaVerifier?>
                val phone = p1 as String
                // Nothing happens unless the terms are accepted and no SMS send is running. A
                // second tap during a send is ignored.
                if (context.loginViewModel.termsAccepted && !context.loginViewModel.sendSmsCodeProcess) {
                    focusManager.clearFocus()
                    // The send flag is raised before verification starts, so any call in the
                    // meantime hits the guard above.
                    context.loginViewModel.updateSendSmsCodeProcess(true)
                    launchingCaptcha.value = true
                    // The verifier is reused from state, or created and stored on first use. The
                    // two callbacks receive the activity, the phone and `launchingCaptcha`.
                    runCatching {
                        (captchaVerifier.value ?: PnvsCaptchaVerifier(
                            context,
                        ).also { captchaVerifier.value = it })
                            .verify(
                                PNVS_CAPTCHA_APP_ID,
                                PNVS_CAPTCHA_SCENE_CODE,
                                androidx.lifecycle.compose.LifecycleSwitchFunction1(context, 9, phone, launchingCaptcha),
                                LoginScreenCallback(context, launchingCaptcha, 2),
                            )
                    }.onFailure {
                        // Only exceptions thrown while building or starting verification land
                        // here. Both flags are reset so the user can try again.
                        launchingCaptcha.value = false
                        context.loginViewModel.updateSendSmsCodeProcess(false)
                        AppFeedback.showMessage(R.string.captcha_failed)
                    }
                }
                // This kind's result is not a dispose handle, so it returns Unit.
                Unit
            }
        }
    }
}

/** Drops the voice file that was waiting to be kept when the chat leaves; null means none. */
private fun cancelPersistVoice(path: String?) {
    // Null or empty means nothing is pending. The result of `delete` is ignored.
    if (path.isNullOrEmpty()) return
    java.io.File(path).delete()
}
