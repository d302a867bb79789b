/*
 * Immutable Serializable record of one file's upload progress, pairing a Float progress value with
 * received and total chunk counts.
 */
package com.dalbenex.eltatec.data.model.websocket

import java.io.Serializable

data class SmartUploadFileProgressData(
    val fileIndex: Int,
    val fileName: String,
    val progress: Float,
    val receivedChunks: Int,
    val totalChunks: Int
) : Serializable
