/*
 * Adapts a message handler to an (Activity, String) callback and ignores the activity.
 */
package com.dalbenex.eltatec.utils

import android.app.Activity

class MessageForwarder(val handler: (String) -> Unit) : (Activity, String) -> Unit {
    override fun invoke(activity: Activity, message: String) {
        handler(message)
    }
}
