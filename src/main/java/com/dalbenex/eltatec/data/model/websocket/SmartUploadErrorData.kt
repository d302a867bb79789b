package com.dalbenex.eltatec.data.model.websocket

import java.io.Serializable

/**
 * ✅ Smart Upload 錯誤數據結構
 */
data class SmartUploadErrorData(
    val activeSessionIds: List<String>? = null,
    val errorType: String? = null,
    val errorCode: String? = null,
    val fileIndex: Int? = null,
    val fileName: String? = null,
    val chunkIndex: Int? = null,
    val details: String? = null,
    val isRecoverable: Boolean? = null,
    val canRetry: Boolean? = null,
    val suggestedAction: String? = null,
    val error: String? = null,
    val userCode: String? = null,
    val declaredSize: Int? = null,
    val actualSize: Int? = null,
    val expectedHash: String? = null,
    val actualHash: String? = null,
    val pendingRequests: Int? = null,
    val totalChunks: Int? = null,
    val expectedBytes: Int? = null,
    val writtenBytes: Int? = null,
    val completeFiles: Int? = null,
    val totalFiles: Int? = null,
    val autoRestartCount: Int? = null,
    val maxRestartCount: Int? = null,
    val remainingAttempts: Int? = null
) : Serializable
