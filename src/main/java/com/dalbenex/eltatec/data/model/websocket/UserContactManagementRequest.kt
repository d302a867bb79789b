package com.dalbenex.eltatec.data.model.websocket

import java.io.Serializable

// 用户联系信息管理请求参数
data class UserContactManagementRequest(
    val command: String,
    val userCode: String = "",
    val contactCode: String = ""
) : Serializable
