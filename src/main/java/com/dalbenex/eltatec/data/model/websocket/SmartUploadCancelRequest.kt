package com.dalbenex.eltatec.data.model.websocket

import java.io.Serializable

/**
 * 智能上传 - 取消请求
 */
data class SmartUploadCancelRequest(
    val sessionId: String
) : Serializable
