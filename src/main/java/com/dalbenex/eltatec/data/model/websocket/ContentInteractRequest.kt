/*
 * Names a content code, with a count defaulting to 50 and an optional paging cursor.
 */
package com.dalbenex.eltatec.data.model.websocket

import java.io.Serializable

data class ContentInteractRequest(
    val contentCode: String,
    val count: Int = 50,
    val cursor: ContentCursor? = null
) : Serializable
