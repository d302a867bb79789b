/*
 * Serializable payload that identifies a session by its id alone.
 */
package com.dalbenex.eltatec.data.model.websocket

import java.io.Serializable

data class SmartUploadStatusRequest(
    val sessionId: String,
) : Serializable
