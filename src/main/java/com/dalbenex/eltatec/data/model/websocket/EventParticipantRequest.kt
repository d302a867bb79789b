package com.dalbenex.eltatec.data.model.websocket

/**
 * 活动参与类请求
 *
 */
data class EventParticipantRequest(
    /**
     * 活动码
     */
    val eventCode : String,
    /**
     * 用户（发起）码
     */
    val userCode: String = "",
    /**
     * 备注
     */
    val remark : String?= null
) : java.io.Serializable
