package com.dalbenex.eltatec.data.model.websocket

import java.io.Serializable

// 响应实体类
data class UpdateGroupUserStatusResponse(
    val groupCode: String,
    val userCode: String,
    val isDisableVideo: Int,
    val isDisableAudio: Int,
    val isDisableNotification: Int,
    val groupRole: String
): Serializable
