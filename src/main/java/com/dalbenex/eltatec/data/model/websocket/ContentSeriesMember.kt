/*
 * Pairs a content item with an integer sequence that defaults to zero.
 */
package com.dalbenex.eltatec.data.model.websocket

import java.io.Serializable

data class ContentSeriesMember(
    val sequence: Int = 0,
    val content: ContentItem = ContentItem()
) : Serializable
