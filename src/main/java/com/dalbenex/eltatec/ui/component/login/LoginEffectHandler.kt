/*
 * Turns two captured values into a single-argument callback chosen by kind. The choices are a
 * disposable effect that ties a gradient view's active flag to a lifecycle, a phone-input handler
 * that keeps at most 11 digits and clears the email field, and a handler that leaves code entry.
 */
package com.dalbenex.eltatec.ui.component.login

import androidx.compose.runtime.DisposableEffectScope
import androidx.compose.runtime.MutableState
import androidx.lifecycle.Lifecycle
import com.dalbenex.eltatec.ui.component.main.MainActivity

/** Callbacks de dois valores capturados, escolhidos por [kind]. */
internal class LoginEffectHandler(
    private val captured: Any,
    private val extra: Any,
    private val kind: Int,
) : (Any?) -> Any? {
    override fun invoke(p: Any?): Any? = when (kind) {
        0 -> {
            val lifecycle = captured as Lifecycle
            val view = extra as LoginGradientView
            (p as DisposableEffectScope).run {
                val observer = GradientActiveObserver(view, lifecycle)
                lifecycle.addObserver(observer)
                // The view is active only while the lifecycle is at least RESUMED.
                view.setActive(lifecycle.currentState.isAtLeast(Lifecycle.State.RESUMED))
                // On dispose the observer is removed and the view is forced inactive, so it does
                // not stay active after leaving composition.
                onDispose {
                    lifecycle.removeObserver(observer)
                    view.setActive(false)
                }
            }
        }
        1 -> {
            val digits = captured as MutableState<String>
            val emailField = extra as MutableState<String>
            val raw = p as String
            // For example, "(11) 98765-4321x" becomes "11987654321", and any digits past the
            // eleventh are dropped.
            digits.value = raw.filter { it.isDigit() }.take(11)
            emailField.value = ""
            Unit
        }
        else -> {
            val activity = captured as MainActivity
            val phoneGuardState = extra as MutableState<Boolean>
            // The String argument is only type-checked and its value is ignored.
            p as String
            // Turns the guard off and goes back to the phone step, which hides the code entry.
            phoneGuardState.value = false
            activity.loginViewModel.selectStep(1)
            Unit
        }
    }
}
