/*
 * Serializable payload naming a session, an action, and optional file or chunk indexes.
 */
package com.dalbenex.eltatec.data.model.websocket

import java.io.Serializable

data class SmartUploadRetryRequest(
    val sessionId: String,
    val action: String,
    val fileIndex: Int? = null,
    val chunkIndex: Int? = null,
    val fileIndexes: List<Int>? = null,
) : Serializable
