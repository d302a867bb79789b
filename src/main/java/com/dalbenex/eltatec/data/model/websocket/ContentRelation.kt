/*
 * Pairs a ContentItem with a relation id, type, state and creation time; the fields default to
 * zero, empty strings and a default ContentItem().
 */
package com.dalbenex.eltatec.data.model.websocket

import java.io.Serializable

data class ContentRelation(
    val relationId: Long = 0,
    val relationType: String = "",
    val relationState: String = "",
    val createTime: String = "",
    val content: ContentItem = ContentItem()
) : Serializable
