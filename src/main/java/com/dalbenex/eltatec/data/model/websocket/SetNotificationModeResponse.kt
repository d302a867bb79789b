package com.dalbenex.eltatec.data.model.websocket

/** 设置消息通知方式响应 */
data class SetNotificationModeResponse(
    /** 操作是否成功 */
    val success: Boolean = false,
    /** 描述信息 */
    val message: String? = null,
    /** 目标用户编码 */
    val userCode: String? = null,
    /** 当前入站模式 */
    val incomingNotificationMode: Int? = null,
    /** 当前出站模式 */
    val outgoingNotificationMode: Int? = null,
    /** 是否被对方拉黑 */
    val blockedByContact: Boolean? = null
)
