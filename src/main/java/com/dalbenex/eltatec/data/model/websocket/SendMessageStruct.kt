package com.dalbenex.eltatec.data.model.websocket

import java.io.Serializable

/**
 * isSendNotification is an Int flag defaulting to 0, and both reference fields default to null.
 */
data class SendMessageStruct (
    val targetCode: String,
    val type: Int,
    val mediaType: Int,
    val content: String,
    val isSendNotification: Int = 0,
// Optional reference to another object: its type and its id.
    val referenceType: String? = null,
    val referenceId: String? = null,
) : Serializable
