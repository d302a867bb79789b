/*
 * Receives Getui SDK callbacks as a Hilt entry point. Only notification arrival and command
 * results do real work. On arrival, the notification's intent URI is parsed, single and group chat
 * pushes with a non-empty conversation code are kept, and a ChatPushRunnable is posted on
 * ChatPushNotifications.mainHandler. A failed alias bind clears GetuiPushHelper.boundAlias.
 */
package com.dalbenex.eltatec.service

import android.content.Context
import android.content.Intent
import com.igexin.sdk.GTIntentService
import com.igexin.sdk.message.BindAliasCmdMessage
import com.igexin.sdk.message.GTCmdMessage
import com.igexin.sdk.message.GTNotificationMessage
import com.igexin.sdk.message.GTTransmitMessage
import com.dalbenex.eltatec.utils.GetuiPushHelper
import dagger.hilt.android.AndroidEntryPoint

@AndroidEntryPoint
class FcGtIntentService : Hilt_FcGtIntentService() {
    override fun onReceiveServicePid(context: Context?, pid: Int) = Unit

    override fun onReceiveClientId(context: Context?, clientid: String) {
    }

    override fun onReceiveMessageData(context: Context?, msg: GTTransmitMessage?) {
        msg ?: return
        String(msg.payload)
    }

    override fun onNotificationMessageClicked(context: Context?, msg: GTNotificationMessage?) {
    }

    override fun onNotificationMessageArrived(context: Context?, msg: GTNotificationMessage?) {
        // Callbacks with a null context or message are ignored.
        if (context == null || msg == null) return
        val intentUri = msg.intentUri
        var notice: ChatPushNotifications.Chat? = null
        if (!intentUri.isNullOrBlank()) {
            // A malformed URI yields null, and then no notice is posted.
            val intent = runCatching {
                Intent.parseUri(intentUri, Intent.URI_INTENT_SCHEME)
            }.getOrNull()
            if (intent != null) {
                val conversationType = ChatPushNotifications.getDecodedExtra(intent, "conversationType")
                val conversationCode = ChatPushNotifications.getDecodedExtra(intent, "conversationCode")
                // 仅处理单聊与群聊推送
                if ((conversationType == "single" || conversationType == "group") &&
                    conversationCode.isNotEmpty()
                ) {
                    // The intent stored in the Chat notice no longer carries messageId.
                    intent.removeExtra("messageId")
                    // The first argument is true only for group conversations.
                    notice = ChatPushNotifications.Chat(
                        conversationType == "group",
                        conversationCode,
                        ChatPushNotifications.getDecodedExtra(intent, "senderUserCode"),
                        ChatPushNotifications.getDecodedExtra(intent, "senderNickname"),
                        ChatPushNotifications.getDecodedExtra(intent, "groupName"),
                        intent
                    )
                }
            }
        }
        if (notice != null) {
            // Posting with the application context keeps the runnable from holding the service
            // context.
            ChatPushNotifications.mainHandler.post(
                ChatPushRunnable(context.applicationContext, msg, notice)
            )
        }
    }

    override fun onReceiveOnlineState(context: Context?, online: Boolean) = Unit

    /**
     * cmdMessage is asserted non-null. Action 10010 is cast to BindAliasCmdMessage, and any code
     * other than "0" counts as failure.
     */
    override fun onReceiveCommandResult(context: Context?, cmdMessage: GTCmdMessage?) {
        // 10010：绑定别名结果
        if (cmdMessage!!.action == 10010) {
            val bindMessage = cmdMessage as BindAliasCmdMessage
            if (bindMessage.code != "0") {
                // 绑定失败，清除记录的别名
                GetuiPushHelper.boundAlias = null
            }
        }
    }
}
