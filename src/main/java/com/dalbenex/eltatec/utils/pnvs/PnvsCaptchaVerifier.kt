package com.dalbenex.eltatec.utils.pnvs

import android.content.Context
import android.os.Handler
import android.os.Looper
import android.webkit.WebView
import captcha.callback.CaptchaCallbackRunnable

/**
 * The captcha shown before an SMS code is requested. No captcha SDK is on the class path, so
 * verify() can only report: an app id or scene code left empty means the captcha is not set up,
 * which is reported as a failure. Results are posted to the main thread.
 */
class PnvsCaptchaVerifier(private val context: Context) {
    /** The view the captcha is drawn in; the login screen destroys it when it leaves. */
    val captchaView: WebView by lazy { WebView(context) }

    /** Whether the captcha is on screen; null once the view was destroyed. */
    var isShowing: Boolean? = false

    fun verify(
        appId: String,
        sceneCode: String,
        @Suppress("UNUSED_PARAMETER") onSuccess: (String) -> Any?,
        onFailure: (String) -> Any?,
    ) {
        val message = if (appId.isBlank() || sceneCode.isBlank()) {
            "captcha not configured"
        } else {
            "captcha service unavailable"
        }
        Handler(Looper.getMainLooper()).post(CaptchaCallbackRunnable(1, message, onFailure))
    }

    companion object {
        /** Read by the result callbacks before they run, so this class is initialised first. */
        @JvmField
        val stable: Int = 1
    }
}
