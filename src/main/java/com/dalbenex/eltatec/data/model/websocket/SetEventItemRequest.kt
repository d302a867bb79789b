package com.dalbenex.eltatec.data.model.websocket

import java.io.Serializable

// 设置/更新会话当前活动事项 WebSocket 消息体
data class SetEventItemRequest(
    val setItem: String,         // 事项描述（必填）
    val latitude: String,        // 纬度（必填）
    val longitude: String,       // 经度（必填）
    val eventCode: String        // 事件编码（必填）
) : Serializable
