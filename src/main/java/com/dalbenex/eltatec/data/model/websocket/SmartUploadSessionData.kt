/*
 * Serializable session snapshot holding its ids, a declared file count and per-file details.
 */
package com.dalbenex.eltatec.data.model.websocket

import java.io.Serializable

data class SmartUploadSessionData(
    val sessionId: String,
    val batchId: String,
    val totalFiles: Int,
    val files: List<SmartUploadFileDetail>,
) : Serializable
