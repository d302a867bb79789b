/*
 * Immutable record of an in-flight content-list request: its id, list key, page mode, context
 * generation and refresh options.
 */
package com.dalbenex.eltatec.data.websocket.service

import com.dalbenex.eltatec.data.model.websocket.ContentListKey

data class PendingContentRequest(
    val requestId: String,
    val key: ContentListKey,
    val mode: ContentPageMode,
    val contextGeneration: Long,
    val knownResultToken: String?,
    val forceRefresh: Boolean
)
