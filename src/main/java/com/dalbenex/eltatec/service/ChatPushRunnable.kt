/*
 * Wraps one chat notification request in a Runnable so it can be scheduled; running it requires a
 * non-null context and passes a retry count of 10.
 */
package com.dalbenex.eltatec.service

import android.content.Context

import com.igexin.sdk.message.GTNotificationMessage

class ChatPushRunnable(
    private val context: Context?,
    private val message: GTNotificationMessage,
    private val chat: ChatPushNotifications.Chat
) : Runnable {
    override fun run() {
        ChatPushNotifications.showChatNotification(
            context = context!!,
            msg = message,
            chat = chat,
            retryCount = 10
        )
    }
}
