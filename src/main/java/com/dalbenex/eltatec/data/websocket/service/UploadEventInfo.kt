/*
 * Carries one upload event's fields keyed by sessionId; all other fields are nullable and may be
 * absent.
 */
package com.dalbenex.eltatec.data.websocket.service

import com.dalbenex.eltatec.data.model.websocket.MediaProcessingSnapshot

data class UploadEventInfo(
    val sessionId: String,
    val success: Boolean?,
    val errorType: String?,
    val error: String?,
    val status: String?,
    val processingStatus: String?,
    val processing: MediaProcessingSnapshot?
)
