/*
 * Makes accessibility services treat the host view as a standard Button.
 */
package com.dalbenex.eltatec.utils

import android.view.View
import android.view.accessibility.AccessibilityNodeInfo
import android.widget.Button

/** Announces the dialog's OK text as a button. */
class OkButtonAccessibilityDelegate : View.AccessibilityDelegate() {
    override fun onInitializeAccessibilityNodeInfo(host: View, info: AccessibilityNodeInfo) {
        super.onInitializeAccessibilityNodeInfo(host, info)
        // Set after super, so this replaces the class name it reported.
        info.className = Button::class.java.name
    }
}
