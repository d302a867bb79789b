/*
 * Rebuilds a Square from stored content codes on demand: the root code is resolved through the
 * store and projected, then optional parent and comment code lists replace the root's own lists.
 */
package com.dalbenex.eltatec.ui.component.main

import com.dalbenex.eltatec.data.model.Square
import com.dalbenex.eltatec.data.model.websocket.toSquareProjection
import com.dalbenex.eltatec.data.websocket.service.UnifiedContentStore

/** 只保存 Code；Square 在需要投影时从 store 求值。 */
internal data class ContentSelection(
    val contentCode: String = "",
    val parentCodes: List<String>? = null,
    val commentCodes: List<String>? = null,
) {
    /**
     * Returns null when the root code does not resolve. A null list keeps the root's projected
     * list, while a non-null one replaces it, and an empty one gives an empty list.
     */
    fun project(store: UnifiedContentStore): Square? {
        val root = store.getResolvedItem(contentCode)?.toSquareProjection(store::getOrAssignId)
            ?: return null
        return root.copy(
            squareParentNodeList = parentCodes?.projectCodes(store) ?: root.squareParentNodeList,
            squareCommentList = commentCodes?.projectCodes(store) ?: root.squareCommentList,
        )
    }

    /**
     * Codes the store cannot resolve are skipped, so the result can be shorter than the input;
     * remaining codes keep their order.
     */
    private fun List<String>.projectCodes(store: UnifiedContentStore): ArrayList<Square> =
        mapNotNull(store::getResolvedItem)
            .map { item -> item.toSquareProjection(store::getOrAssignId) }
            .let(::ArrayList)
}
