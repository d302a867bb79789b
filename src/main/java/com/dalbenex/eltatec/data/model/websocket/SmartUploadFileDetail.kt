/*
 * Describes one file's chunk layout: its position, size in bytes, chunk size and total chunk
 * count.
 */
package com.dalbenex.eltatec.data.model.websocket

import java.io.Serializable

data class SmartUploadFileDetail(
    val index: Int,
    val name: String,
    val size: Long,
    val chunkSize: Int,
    val totalChunks: Int
) : Serializable
