/*
 * Handles each page index from a flow. It skips out-of-range indexes, local pages and repeats of
 * the stored index. Otherwise it stores the index, reports the page's content ids and signals the
 * last page.
 */
package com.dalbenex.eltatec.ui.component.main.screen

import androidx.compose.runtime.MutableIntState
import com.dalbenex.eltatec.data.model.websocket.PagingSquareResponse
import kotlinx.coroutines.flow.FlowCollector

    internal class PageIndexCollector(
        private val pages: List<PagingSquareResponse>,
        private val onPagesChanged: (List<Int>) -> Unit,
        private val onLastPage: () -> Unit,
        private val pageState: MutableIntState
    ) : FlowCollector<Int> {
        override suspend fun emit(value: Int) {
            val page = pages.getOrNull(value) ?: return
            if (page.localPageId != null) return
            // Because of this dedup, re-emitting the same index reports no ids and does not fire
            // onLastPage again.
            if (pageState.intValue == value) {
                return
            }
            pageState.intValue = value
            val contentIds = page.gridContentList.map { contentWrapper ->
                contentWrapper.squareContent.id
            }
            if (contentIds.isNotEmpty()) {
                onPagesChanged(contentIds)
            }
            // Example: with 5 pages, index 4 fires onLastPage. A local last page has already
            // returned above and does not fire it.
            if (value == pages.lastIndex) {
                onLastPage()
            }
        }
    }
