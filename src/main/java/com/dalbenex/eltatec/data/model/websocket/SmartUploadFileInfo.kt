/*
 * Describes one file offered for upload by name, size and type, with optional metadata attached.
 */
package com.dalbenex.eltatec.data.model.websocket

import java.io.Serializable

data class SmartUploadFileInfo(
    val name: String,
    val size: Long,
    val type: String,
    val metadata: SmartUploadFileMetadata? = null
) : Serializable
