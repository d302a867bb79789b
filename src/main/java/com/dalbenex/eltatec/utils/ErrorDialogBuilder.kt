/*
 * Builds and shows a modal error dialog as a rounded card holding a bold title, the message in a
 * height-capped scroll view, a divider and a bold OK button. Sizes come from AppFeedback.dpToPx
 * and the text views from AppFeedback.createTextView. After show(), the window is made transparent
 * and given the card width, and the dismiss action is stored as AppFeedback.currentPopup. An error
 * sound plays only when announce is set.
 */
package com.dalbenex.eltatec.utils

import android.app.Activity
import android.app.Dialog
import android.graphics.Color
import android.graphics.Typeface
import android.graphics.drawable.ColorDrawable
import android.graphics.drawable.GradientDrawable
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.ScrollView

import androidx.compose.ui.graphics.toArgb

import com.dalbenex.eltatec.R
import com.dalbenex.eltatec.ui.component.theme.FcColors
import com.dalbenex.eltatec.ui.component.theme.InterfaceSoundCue
import com.dalbenex.eltatec.ui.component.theme.SemanticInterfaceSounds

class ErrorDialogBuilder(val announce: Boolean) : (Activity, String) -> Unit {
    override fun invoke(activity: Activity, message: String) {
        val feedback = AppFeedback
        val dialog = Dialog(activity)
        dialog.requestWindowFeature(1)
        val container = LinearLayout(activity)
        container.orientation = LinearLayout.VERTICAL
        container.gravity = Gravity.CENTER_HORIZONTAL
        val cardBg = GradientDrawable()
        cardBg.setColor(FcColors.surface.toArgb())
        cardBg.cornerRadius = feedback.dpToPx(activity, 14).toFloat()
        container.background = cardBg
        // Clipping children to the outline keeps them inside the rounded corners of the card
        // background.
        container.clipToOutline = true

        val title = feedback.createTextView(activity, activity.getText(R.string.common_error_title), 17.0f)
        title.setPadding(0, feedback.dpToPx(activity, 20), 0, feedback.dpToPx(activity, 8))
        title.setTypeface(title.typeface, Typeface.BOLD)
        title.isAccessibilityHeading = true
        container.addView(title)

        // Card width is the smaller of 270 dp and the screen width minus 48 dp, and never below 1
        // px; if those come to 810 and 936 px, the width is 810.
        val contentWidth =
            minOf(feedback.dpToPx(activity, 270), activity.resources.displayMetrics.widthPixels - feedback.dpToPx(activity, 48)).coerceAtLeast(1)
        val messageText = feedback.createTextView(activity, message, 13.0f)
        messageText.setPadding(
            feedback.dpToPx(activity, 16),
            0,
            feedback.dpToPx(activity, 16),
            feedback.dpToPx(activity, 20)
        )
        // Measuring at the exact card width with unbounded height gives the message's natural
        // wrapped height before it goes into the scroll view.
        messageText.measure(
            View.MeasureSpec.makeMeasureSpec(contentWidth, View.MeasureSpec.EXACTLY),
            View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED)
        )
        val scrollView = ScrollView(activity)
        scrollView.addView(messageText)
        // The scroll view is as tall as the message but no taller than half the screen height, so
        // a long message scrolls instead of growing the dialog.
        container.addView(
            scrollView,
            LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                minOf(messageText.measuredHeight, activity.resources.displayMetrics.heightPixels / 2)
            )
        )

        val divider = View(activity)
        divider.setBackgroundColor(FcColors.subtle.toArgb())
        container.addView(
            divider,
            LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, feedback.dpToPx(activity, 1))
        )

        val okButton = feedback.createTextView(activity, activity.getText(R.string.common_ok), 17.0f)
        okButton.setTextColor(FcColors.accent.toArgb())
        okButton.setTypeface(okButton.typeface, Typeface.BOLD)
        // The 48 dp minimum height gives the OK text a larger touch target than its text alone.
        okButton.minHeight = feedback.dpToPx(activity, 48)
        okButton.isFocusable = true
        okButton.setOnClickListener(DismissFeedbackClickListener())
        okButton.setAccessibilityDelegate(OkButtonAccessibilityDelegate())
        container.addView(
            okButton,
            LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
        )

        dialog.setContentView(container)
        // Touching outside the dialog does not dismiss it.
        dialog.setCanceledOnTouchOutside(false)

        val showError = DeferredAction(dialog, 2)
        // The same action instance serves as the dismiss hook and as the current popup below.
        dialog.setOnDismissListener(AppFeedbackDismissListener(showError))

        dialog.show()
        val window = dialog.window
        if (window != null) {
            // A transparent window background leaves only the rounded card visible, and the layout
            // width matches the width used to measure the message.
            window.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
            window.setLayout(contentWidth, ViewGroup.LayoutParams.WRAP_CONTENT)
        }
        AppFeedback.currentPopup = showError
        if (announce) {
            SemanticInterfaceSounds.play(AppFeedback.application, InterfaceSoundCue.Error)
        }
    }
}
