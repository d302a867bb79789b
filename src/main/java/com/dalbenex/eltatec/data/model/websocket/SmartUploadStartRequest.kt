package com.dalbenex.eltatec.data.model.websocket

import java.io.Serializable

/**
 * 智能上传开始请求数据
 */
data class SmartUploadStartRequest(
    val files: List<SmartUploadFileInfo>,
    val uploadType: String? = null,
    val businessParams: SmartUploadBusinessParams? = null,
) : Serializable
