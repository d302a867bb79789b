/*
 * Releases a captcha verifier on effect disposal: destroys its captcha view, swallowing any
 * exception so that isShowing is still reset to null.
 */
package com.dalbenex.eltatec.ui.component.login

import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.MutableState
import com.dalbenex.eltatec.utils.pnvs.PnvsCaptchaVerifier

private class CaptchaVerifierDisposable(
    private val captchaVerifierRef: MutableState<PnvsCaptchaVerifier?>,
) : DisposableEffectResult {
    override fun dispose() {
        // A null reference means there is nothing to release.
        captchaVerifierRef.value?.let { verifier ->
            runCatching { verifier.captchaView.destroy() }
            verifier.isShowing = null
        }
    }
}
