/*
 * Serializable payload for opening a conversation: required type and code, plus optional messages,
 * notification settings and voice-message length limit.
 */
package com.dalbenex.eltatec.data.model.websocket

import java.io.Serializable

data class OpenConversationStruct (
    val type: Int,
    val code: String,
    val messageList: List<FcMessage>? = null,
    val notificationMode: com.dalbenex.eltatec.data.model.NotificationMode? = null,
    val incomingNotificationMode: Int? = null,
    val voiceMessageMaxSeconds: Double? = null,
): Serializable
