/*
 * Reply to a content change: status, message, a generic result and an optional content item.
 */
package com.dalbenex.eltatec.data.model.websocket

import java.io.Serializable

data class ContentMutationResponse<T>(
    val success: Boolean = false,
    val message: String = "",
    val result: T? = null,
    val content: ContentItem? = null,
) : Serializable
