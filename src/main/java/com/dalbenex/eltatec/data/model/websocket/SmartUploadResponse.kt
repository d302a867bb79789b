package com.dalbenex.eltatec.data.model.websocket

import java.io.Serializable

/**
 * Generic response wrapper for smart upload operations
 */
data class SmartUploadResponse<T>(
    val sessionId: String = "",
    val success: Boolean,
    val message: String,
    val data: T? = null
): Serializable
