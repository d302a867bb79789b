/*
 * Adapts two MainActivity calls to one two-argument function, chosen by kind at construction.
 */
package com.dalbenex.eltatec.ui.component.main

import com.dalbenex.eltatec.data.model.Message

class MainActivityCallback(
    private val activity: MainActivity,
    private val kind: Int
) : Function2<Any, Any, Any> {
    override fun invoke(
        first: Any,
        second: Any
    ): Any {
        when (kind) {
            // Kind 0 expects a Message and an Int type, forwards the content and quote to
            // wsSendPeerMessage and returns Unit.
            0 -> {
                val message = first as Message
                val type = second as Int
                activity.wsSendPeerMessage(
                    message.content,
                    type,
                    quotedUnifiedContent = message.quotedUnifiedContent
                )
                return kotlin.Unit
            }
            else -> {
                // Any other kind reads first as the Int type and ignores second.
                val type = first as Int
                return activity.remoteVideoView(type)
            }
        }
    }
}
