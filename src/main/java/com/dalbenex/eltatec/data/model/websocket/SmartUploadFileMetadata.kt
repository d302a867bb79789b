/*
 * Holds optional extra details about a file, and every field defaults to null so any may be
 * omitted.
 */
package com.dalbenex.eltatec.data.model.websocket

import java.io.Serializable

data class SmartUploadFileMetadata(
    val lastModified: Long? = null,
    val mimeType: String? = null,
    val blurHash: String? = null,
    val previewVersion: Int? = null
) : Serializable
