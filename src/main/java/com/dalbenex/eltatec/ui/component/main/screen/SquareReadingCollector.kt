/*
 * Flow collector that reacts to reading-position updates. When the reader moves to another page of
 * the same revision, it requests the still-idle contents of the page just left. When following is
 * enabled, it also selects the current page in the packing coordinator. The last accepted position
 * is kept in a shared Ref; each accepted emission reads it as the previous position and then
 * replaces it.
 */
package com.dalbenex.eltatec.ui.component.main.screen

import androidx.compose.foundation.pager.PagerState
import androidx.compose.runtime.State
import com.dalbenex.eltatec.data.websocket.service.UnifiedContentStore
import com.dalbenex.eltatec.ui.component.main.MainViewModel
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.flow.FlowCollector
import com.eltatec.ui.component.main.screen.SquareReadingPosition
import com.eltatec.ui.component.main.screen.SquarePackingCoordinator

private class SquareReadingCollector(
    private val positionRef: Ref.ObjectRef<SquareReadingPosition>,
    private val coordinator: SquarePackingCoordinator,
    private val store: UnifiedContentStore,
    private val pagerState: PagerState,
    private val viewModel: MainViewModel,
    private val followEnabled: State<Boolean>,
) : FlowCollector<Triple<SquareReadingPosition, Boolean, Boolean>> {
    override suspend fun emit(value: Triple<SquareReadingPosition, Boolean, Boolean>) {
        val (position, preparing, active) = value
        // Emissions while preparing or inactive are dropped without touching positionRef, so the
        // next accepted emission compares against the last accepted position.
        if (preparing || !active) return
        val previous = positionRef.element
        val pages = coordinator.displayedPages(store)
        // When reading moves to another page of the same revision, request the previous
        // page's distinct contents that are still idle (status 0).
        val requests = if (
            followEnabled.value.let { it && !coordinator.isPreparing() && !pagerState.isScrollInProgress } &&
            previous.pageId != null &&
            position.pageId != null &&
            previous.pageId != position.pageId &&
            previous.revision == position.revision
        ) {
            // If the previous page is no longer among the displayed pages, the request list comes
            // out empty.
            val previousPage = pages.firstOrNull { it.localPageId == previous.pageId }
            previousPage?.gridContentList
                ?.map { it.squareContent.contentCode }
                ?.distinct()
                ?.filter { store.getResolvedItem(it)?.status == 0 }
                .orEmpty()
        } else emptyList()
        // A request is sent only for a non-empty list, so the service never receives an empty
        // call.
        if (requests.isNotEmpty()) viewModel.unifiedContentService.requestItems(requests)
        if (followEnabled.value) coordinator.selectPageById(position.revision, position.pageId)
        // The position is stored last, after the requests and the selection, so the comparison
        // above uses the prior accepted emission's position.
        positionRef.element = position
    }
}
