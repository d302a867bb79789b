/*
 * Two-argument callback whose kind picks the action. Kind 0 returns the result of showPopup, kind
 * 1 forwards the message to showMessage, kind 2 only casts both arguments to Float, and other
 * kinds return true.
 */
package com.dalbenex.eltatec.utils

import android.app.Activity

class RendererResetTask(val kind: Int) : (Any?, Any?) -> Any {
    override fun invoke(obj1: Any?, obj2: Any?): Any {
        return when (kind) {
            0 -> AppFeedback.showPopup(obj1 as Activity, obj2 as String)
            1 -> {
                obj1 as Activity
                val message = obj2 as String
                AppFeedback.showMessage(message)
                Unit
            }
            2 -> {
                obj1 as Float
                obj2 as Float
                Unit
            }
            else -> true
        }
    }
}
