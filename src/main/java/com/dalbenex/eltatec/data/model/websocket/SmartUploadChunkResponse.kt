package com.dalbenex.eltatec.data.model.websocket

import java.io.Serializable

/**
 * 智能上传 - 分块响应数据
 */
data class SmartUploadChunkResponse(
    val sessionId: String,
    val fileIndex: Int,
    val chunkIndex: Int,
    val chunkData: String,
    val chunkSize: Int,
    val chunkHash: String,
    val requestId: String? = null   // 请求ID
) : Serializable
