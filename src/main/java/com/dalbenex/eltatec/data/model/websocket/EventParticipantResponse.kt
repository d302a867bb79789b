package com.dalbenex.eltatec.data.model.websocket

import com.dalbenex.eltatec.data.model.User

/**
 * 活动参与类返回
 *
 */
data class EventParticipantResponse(
    /**
     * 活动码
     */
    val eventCode: String = "",
    /**
     * 参与的用户
     */
    val participantUsers: List<User> = emptyList()
) : java.io.Serializable
