/*
 * Wraps a success flag, a message and an optional ContentItem that defaults to null.
 */
package com.dalbenex.eltatec.data.model.websocket

import java.io.Serializable

data class ContentResponse(
    val success: Boolean = false,
    val message: String = "",
    val content: ContentItem? = null
) : Serializable
