/*
 * Holds one snapshot of a comment thread page: loaded chains, loading and failure flags, error
 * text and whether more exists.
 */
package com.eltatec.ui.component.main.screen

import com.dalbenex.eltatec.data.model.Square

data class CommentPagePresentation(
    val chains: List<Square> = emptyList(),
    val loading: Boolean = false,
    val reviewFailed: Boolean = false,
    val threadError: String? = null,
    val hasMore: Boolean = false,
) {
    /**
     * True only when nothing loaded and no load or error is pending; loading true gives false.
     */
    val empty: Boolean get() = chains.isEmpty() && !loading && !reviewFailed && threadError == null
}
