/*
 * One message from a user code to a target code, with integer type, media type and send-state
 * codes.
 */
package com.dalbenex.eltatec.data.model.websocket

import java.io.Serializable

/**
 * Only the four reference fields may be omitted; they default to null.
 */
data class FcMessage(
    val messageCode: String,
    val userCode: String,
    val targetCode: String,
    val type: Int,
    val mediaType: Int,
    val content: String,
    val sentTime: String,
    val sendState: Int,
    val referenceType: String? = null,
    val referenceId: String? = null,
    val referenceTextContent: String? = null,
    val referencePayload: String? = null
) : Serializable
