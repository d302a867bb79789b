/*
 * Bundles one content item, its parent and child relations, and an optional cursor for fetching
 * further children.
 */
package com.dalbenex.eltatec.data.model.websocket

import java.io.Serializable

data class ContentInteract(
    val parents: List<ContentRelation> = emptyList(),
    val current: ContentItem = ContentItem(),
    val children: List<ContentRelation> = emptyList(),
    val nextChildrenCursor: ContentCursor? = null
) : Serializable
