/*
 * Serializable outcome for one file's upload, where fileUrl defaults to null when it is not
 * supplied.
 */
package com.dalbenex.eltatec.data.model.websocket

import java.io.Serializable

data class SmartUploadFileResult(
    val index: Int,
    val fileName: String,
    val fileUrl: String? = null,
    val success: Boolean
) : Serializable
