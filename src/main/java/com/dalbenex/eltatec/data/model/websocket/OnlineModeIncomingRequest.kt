/*
 * Describes one pending binding request from another user, with requester details and timing.
 */
package com.dalbenex.eltatec.data.model.websocket

import java.io.Serializable

/**
 * Each field defaults to an empty string when a value is absent.
 */
data class OnlineModeIncomingRequest(
    val requestId: String = "",
    val requesterUserCode: String = "",
    val requesterNickname: String = "",
    val requesterAvatarImageUrl: String = "",
    val createTime: String = "",
    val expireTime: String = "",
) : Serializable
