package com.dalbenex.eltatec.data.model.websocket

// 设置推送模式 / SetNotificationModeRequest
data class SetNotificationModeRequest(
    val userCode: String, // 联系人用户编码（必填）
    val notification: Int // 推送模式（必填）
)
