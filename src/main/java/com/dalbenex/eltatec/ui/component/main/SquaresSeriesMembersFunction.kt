/*
 * Exposes the store's related-content lookup as a (String) -> List<ContentItem> function,
 * returning whatever the store holds for a content code.
 */
package com.dalbenex.eltatec.ui.component.main

import com.dalbenex.eltatec.data.model.websocket.ContentItem
import com.dalbenex.eltatec.data.websocket.service.UnifiedContentStore

internal class SquaresSeriesMembersFunction(
    private val store: UnifiedContentStore,
) : (String) -> List<ContentItem> {
    override fun invoke(contentCode: String): List<ContentItem> = store.getRelatedContent(contentCode)
}
