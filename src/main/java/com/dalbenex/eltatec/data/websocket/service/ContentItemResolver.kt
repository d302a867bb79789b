package com.dalbenex.eltatec.data.websocket.service

import com.dalbenex.eltatec.data.model.websocket.ContentItem

/** Returns a remapping function that resolves each stored item through [store]. */
internal fun contentItemResolver(store: UnifiedContentStore): (String, ContentItem) -> ContentItem =
    { _, content -> requireNotNull(store.getResolvedItem(content.contentCode)) }
