package com.dalbenex.eltatec.data.model.websocket

import java.io.Serializable

/**
 * 智能上传 - 完成数据
 */
data class SmartUploadCompleteData(
    val sessionId: String? = null,
    val batchId: String? = null,
    val totalFiles: Int,                                 // 必填：总文件数
    val successFiles: Int? = null,                       // 成功文件数
    val completeFiles: Int? = null,
    val failedFiles: Int,                                // 必填：失败文件数
    val failedList: List<String>? = null,                // 失败文件列表
    val uploadTime: Float? = null,                       // 上传耗时
    val error: String? = null,                           // 整体错误信息
    val results: List<SmartUploadFileResult>? = null,
    val sessionReset: Boolean? = null,                   // 是否重置了会话数据
    val status: String? = null,                          // 状态
    val reason: String? = null                           // 原因
) : Serializable
