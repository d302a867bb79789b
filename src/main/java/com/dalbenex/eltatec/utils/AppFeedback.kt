package com.dalbenex.eltatec.utils

import android.app.Activity
import android.app.Application
import android.content.Context
import android.graphics.PixelFormat
import android.graphics.drawable.GradientDrawable
import android.os.Handler
import android.os.Looper
import android.util.TypedValue
import android.view.Gravity
import android.view.WindowManager
import android.widget.TextView
import android.widget.Toast
import androidx.annotation.StringRes
import androidx.compose.ui.graphics.toArgb
import com.dalbenex.eltatec.ui.component.theme.FcColors
import java.lang.ref.WeakReference

/**
 * App-wide messages: one at a time, shown on the top activity as a popup, or as a
 * plain toast when no activity window can host it.
 */
object AppFeedback {
    @JvmField var hostApplication: Application? = null
    @JvmField var currentActivityRef: WeakReference<Activity> = WeakReference(null)
    @JvmField var currentToast: Toast? = null
    /** Removes the popup or dialog showing now. */
    @JvmField var currentPopup: (() -> Any?)? = null

    val application: Application get() = hostApplication!!

    private val mainHandler = Handler(Looper.getMainLooper())
    private val dismissTask = CancelFeedbackRunnable()

    fun show(@StringRes resId: Int) = showMessage(resId)

    fun show(message: CharSequence, action: (Activity, String) -> Any? = ::showPopup) =
        showMessage(message.toString(), action)

    fun show(message: CharSequence, handler: (String) -> Unit) =
        showMessage(message.toString(), MessageForwarder(handler))

    fun showMessage(@StringRes resId: Int) = showMessage(application.getString(resId))

    @JvmOverloads
    fun showMessage(message: String, action: (Activity, String) -> Any? = ::showPopup) {
        mainHandler.post(ShowToastRunnable(message, action))
    }

    fun showInfo(@StringRes resId: Int) = showMessage(resId)

    fun showWarning(@StringRes resId: Int) = showMessage(resId)

    fun showError(@StringRes resId: Int) = showError(application.getString(resId))

    fun showError(message: String) = showMessage(message)

    @JvmStatic
    fun showFallbackToast(message: String) {
        val toast = Toast.makeText(application, message, Toast.LENGTH_SHORT)
        currentToast = toast
        toast.show()
    }

    fun dismissCurrent() {
        val popup = currentPopup
        currentPopup = null
        popup?.invoke()
    }

    /** A short message near the bottom of the activity window; it goes after 2.5 s or on the next message. */
    internal fun showPopup(activity: Activity, message: String) {
        val windowManager = activity.windowManager
        val textView = createTextView(activity, message, 14.0f)
        textView.setPadding(dpToPx(activity, 16), dpToPx(activity, 10), dpToPx(activity, 16), dpToPx(activity, 10))
        textView.background = GradientDrawable().apply {
            setColor(FcColors.surface.toArgb())
            cornerRadius = dpToPx(activity, 14).toFloat()
        }
        val params = WindowManager.LayoutParams(
            WindowManager.LayoutParams.WRAP_CONTENT,
            WindowManager.LayoutParams.WRAP_CONTENT,
            WindowManager.LayoutParams.TYPE_APPLICATION,
            WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE or WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL,
            PixelFormat.TRANSLUCENT
        )
        params.gravity = Gravity.BOTTOM or Gravity.CENTER_HORIZONTAL
        params.y = dpToPx(activity, 96)
        params.token = activity.window.decorView.windowToken
        windowManager.addView(textView, params)
        currentPopup = DeferredActionRunnable(windowManager, textView, 1)
        mainHandler.removeCallbacks(dismissTask)
        mainHandler.postDelayed(dismissTask, 2500L)
    }

    fun dpToPx(context: Context, dp: Int): Int =
        (dp * context.resources.displayMetrics.density + 0.5f).toInt()

    fun createTextView(context: Context, text: CharSequence, sizeSp: Float): TextView {
        val textView = TextView(context)
        textView.text = text
        textView.gravity = Gravity.CENTER
        textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, sizeSp)
        textView.setTextColor(FcColors.onSurface.toArgb())
        return textView
    }
}
