/*
 * Decides, for each page index the flow emits, whether to ask the view model for the next square
 * page. Each emit compares the current page id and coordinator revision with the position stored
 * in the shared gate. A page is requested only when the coordinator and this key's source allow
 * loading, the gate was awaiting a page or the page moved within one revision, and at most three
 * pages remain.
 */
package com.eltatec.ui.component.main.screen

import androidx.compose.runtime.State
import com.dalbenex.eltatec.data.model.websocket.ContentListKey
import com.dalbenex.eltatec.data.model.websocket.PagingSquareResponse
import com.dalbenex.eltatec.data.websocket.service.SquarePackingSource
import com.dalbenex.eltatec.ui.component.main.MainViewModel
import kotlinx.coroutines.flow.FlowCollector

private class SquareFeedPageCollector(
    private val gate: SquareFeedLoadGate,
    private val pages: List<PagingSquareResponse>,
    private val coordinator: SquarePackingCoordinator,
    private val readingEnabled: Boolean,
    private val skipLoad: Boolean,
    private val key: ContentListKey,
    private val cupSizeEnabled: Boolean,
    private val viewModel: MainViewModel,
    private val shownCodes: State<Set<ContentListKey>>,
    private val sources: State<Map<ContentListKey, SquarePackingSource>>,
) : FlowCollector<Int> {
    override suspend fun emit(value: Int) {
        val index = value
        val currentPage = pages.getOrNull(index)
        val currentPosition = SquareReadingPosition(currentPage?.localPageId, coordinator.presentationRevision)
        val pageCount = pages.size
        val currentSquareIconSize = SquareIconSize
        val shouldLoadNextPage = !skipLoad &&
                !coordinator.isPreparing() &&
                key !in shownCodes.value &&
                !coordinator.needsRepack(sources.value[key]) &&
                coordinator.generation == sources.value[key]?.generation
        // True when the reader moved to another page while the revision stayed the same.
        val revisionAdvanced =
            gate.readingPosition.pageId != null &&
                gate.readingPosition.pageId != currentPosition.pageId &&
                gate.readingPosition.revision == currentPosition.revision
        if (readingEnabled &&
            index in pages.indices &&
            currentPosition.pageId != null
        ) {
            if (!shouldLoadNextPage) {
                // While loading is blocked, the stored page id changes only with the revision, so
                // a later page move in the same revision still counts as advanced.
                if (gate.readingPosition.revision != currentPosition.revision) {
                    gate.readingPosition = currentPosition
                }
                return
            } else {
                gate.readingPosition = currentPosition
                val wasAwaitingPage = gate.loadEnabled || revisionAdvanced
                gate.loadEnabled = false
                // With 10 pages, index 7 leaves 3 and may load, but index 6 leaves 4 and does not.
                if (wasAwaitingPage && pageCount - index <= 3 && cupSizeEnabled == viewModel.squareCupSize) {
                    viewModel.loadNextSquarePage()
                }
            }
        }
    }
}
