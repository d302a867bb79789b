package com.dalbenex.eltatec.data.model.websocket

import java.io.Serializable

/**
 * Request for a single chunk of a file in a smart upload
 */
data class SmartUploadRequestChunkData(
    val requestId: String,
    val fileIndex: Int,
    val fileName: String,
    val chunkIndex: Int,
    val chunkSize: Int
): Serializable
