/*
 * Holds the status of adding seen content; success defaults to true, errorType to null.
 */
package com.dalbenex.eltatec.data.model.websocket

import java.io.Serializable

data class ContentSeenAddResponse(
    val success: Boolean = true,
    val message: String = "",
    val errorType: String? = null
) : Serializable
