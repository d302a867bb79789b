/*
 * Holds a publish result: a success flag and a message, plus a nullable result id, content item
 * and editing state.
 */
package com.dalbenex.eltatec.data.model.websocket

import java.io.Serializable

data class ContentPublishResponse(
    val success: Boolean = false,
    val message: String = "",
    val resultId: String? = null,
    val content: ContentItem? = null,
    val editing: ContentEditState? = null
) : Serializable
