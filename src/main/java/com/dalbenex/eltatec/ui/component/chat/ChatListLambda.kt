/*
 * These are two-argument callbacks chosen by kind. Kind 0 builds a TextureView from the Context,
 * kinds 1 and 2 ignore their Booleans, and any other kind returns the message's stableKey while
 * ignoring the Int index.
 */
package com.dalbenex.eltatec.ui.component.chat

import android.content.Context
import android.view.TextureView
import com.dalbenex.eltatec.data.model.Message

class ChatListLambda(val kind: Int) : (Any?, Any?) -> Any? {
    override fun invoke(p1: Any?, p2: Any?): Any? {
        when (kind) {
            0 -> return { _: Int, context: Context -> TextureView(context) }.invoke(p1 as Int, p2 as Context)
            1 -> return { _: Boolean, _: Boolean -> }.invoke(p1 as Boolean, p2 as Boolean)
            2 -> return { _: Boolean, _: Boolean -> }.invoke(p1 as Boolean, p2 as Boolean)
            else -> return { _: Int, item: Message -> item.stableKey }.invoke(p1 as Int, p2 as Message)
        }
    }
}
