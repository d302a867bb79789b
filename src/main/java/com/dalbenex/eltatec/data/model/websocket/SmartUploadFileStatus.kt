/*
 * Serializable snapshot of one file's upload state, combining received and missing chunk counts
 * with a canResume flag. Status is a plain String, so no set of values is enforced.
 */
package com.dalbenex.eltatec.data.model.websocket

import java.io.Serializable

data class SmartUploadFileStatus(
    val fileIndex: Int,
    val fileName: String,
    val fileSize: Long,
    val status: String,
    val progress: Float,
    val totalChunks: Int,
    val receivedChunks: Int,
    val missingChunks: Int,
    val canResume: Boolean
) : Serializable
