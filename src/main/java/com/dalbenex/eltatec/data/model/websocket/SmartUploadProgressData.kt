package com.dalbenex.eltatec.data.model.websocket

import java.io.Serializable

/**
 * Progress data for smart upload WebSocket updates with resume support
 */
data class SmartUploadProgressData(
    val status: String,
    val batchId: String? = null,
    val totalFiles: Int? = null,
    val completedFiles: Int? = null,
    val files: List<SmartUploadFileStatus>? = null,
    val startTime: Long? = null,

    // Resume-related fields
    val enableChunkResume: Boolean? = null,
    val autoRestartAttempts: Int? = null,
    val maxRestartAttempts: Int? = null,
    val isCircuitOpen: Boolean? = null,
    val resumedFromDisconnection: Boolean? = null,
    val preservedProgress: Boolean? = null,
    val warning: String? = null
): Serializable
