/*
 * Describes how one file in a chunked upload finished, along with counts of chunks received and
 * files completed so far.
 */
package com.dalbenex.eltatec.data.model.websocket

import java.io.Serializable

/**
 * Only fileIndex and fileName are required, and every other field defaults to null when it is
 * absent.
 */
data class SmartUploadFileCompleteData(
    val fileIndex: Int,
    val fileName: String,
    val fileSize: Long? = null,
    val fileUrl: String? = null,
    val success: Boolean? = null,
    val error: String? = null,
    val totalChunks: Int? = null,
    val receivedChunks: Int? = null,
    val resumeMode: String? = null,
    val completedFiles: Int? = null,
    val totalFiles: Int? = null
) : Serializable
