package com.dalbenex.eltatec.data.websocket.service

import com.dalbenex.eltatec.data.model.websocket.ContentListKey

/** Matches pending content requests made for [key]. */
internal fun pendingRequestKeyMatcher(key: ContentListKey): (Map.Entry<*, PendingContentRequest>) -> Boolean =
    { it.value.key == key }

/** Matches pending plus operations on the content with [contentCode]. */
internal fun pendingPlusMatcher(contentCode: String): (Map.Entry<*, UnifiedContentService.PendingPlus>) -> Boolean =
    { it.value.contentCode == contentCode }
