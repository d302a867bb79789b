/*
 * Conversation, sender and message identifiers are required; group, nickname and preview fields
 * default to empty strings.
 */
package com.dalbenex.eltatec.data.model

data class ChatPushIntentData(
    val conversationType: String,
    val conversationCode: String,
    val senderUserCode: String,
    val messageId: String,
    val groupCode: String = "",
    val groupName: String = "",
    val senderNickname: String = "",
    val previewText: String = ""
)
