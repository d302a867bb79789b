/*
 * Serializable record of a file's index, name, Long byte size and total chunk count.
 */
package com.dalbenex.eltatec.data.model.websocket

import java.io.Serializable

data class SmartUploadFileStartData(
    val fileIndex: Int,
    val fileName: String,
    val fileSize: Long,
    val totalChunks: Int
) : Serializable
