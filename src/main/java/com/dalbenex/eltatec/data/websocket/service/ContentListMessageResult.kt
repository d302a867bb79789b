/*
 * Bundles the outcome of applying a content list message with its optional list key and a
 * forced-viewport flag.
 */
package com.dalbenex.eltatec.data.websocket.service

import com.dalbenex.eltatec.data.model.websocket.ContentListKey

data class ContentListMessageResult(
    val result: ContentListApplyResult,
    val key: ContentListKey?,
    val forcedViewport: Boolean,
)
