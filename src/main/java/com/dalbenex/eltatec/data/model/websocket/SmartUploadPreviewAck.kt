/*
 * Per-file acknowledgement with a String status and an optional reason that defaults to null;
 * unlike the Smart upload records above, it is not Serializable.
 */
package com.dalbenex.eltatec.data.model.websocket

data class SmartUploadPreviewAck(
    val fileIndex: Int,
    val status: String,
    val reason: String? = null
)
