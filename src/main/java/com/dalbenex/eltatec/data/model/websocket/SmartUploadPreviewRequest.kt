/*
 * Links a blurHash string to a session and file index, with previewVersion defaulting to 1 when
 * omitted.
 */
package com.dalbenex.eltatec.data.model.websocket

data class SmartUploadPreviewRequest(
    val sessionId: String,
    val fileIndex: Int,
    val blurHash: String,
    val previewVersion: Int = 1
)
