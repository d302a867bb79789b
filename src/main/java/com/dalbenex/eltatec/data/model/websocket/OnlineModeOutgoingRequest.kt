/*
 * Describes one outgoing request to a receiver; its create and expire times are strings that
 * default to empty.
 */
package com.dalbenex.eltatec.data.model.websocket

import java.io.Serializable

data class OnlineModeOutgoingRequest(
    val requestId: String = "",
    val receiverUserCode: String = "",
    val receiverNickname: String = "",
    val receiverAvatarImageUrl: String = "",
    val createTime: String = "",
    val expireTime: String = ""
) : Serializable
