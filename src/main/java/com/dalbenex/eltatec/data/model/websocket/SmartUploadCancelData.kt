package com.dalbenex.eltatec.data.model.websocket

import java.io.Serializable

/** 服务端取消上传通知 */
data class SmartUploadCancelData(
    val errorType: String? = null,
    val sessionId: String,
    val batchId: String? = null,
    val status: String,
    val message: String? = null
) : Serializable
