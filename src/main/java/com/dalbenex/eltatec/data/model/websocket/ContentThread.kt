/*
 * Pairs the current content item with its parent relations, each given a default.
 */
package com.dalbenex.eltatec.data.model.websocket

import java.io.Serializable

data class ContentThread(
    val parents: List<ContentRelation> = emptyList(),
    val current: ContentItem = ContentItem()
) : Serializable
