/*
 * Flow collector that, for each unsettled (settled, index) pair, selects the page at that index in
 * the packing coordinator and signals when the last page is reached.
 */
package com.dalbenex.eltatec.ui.component.main.screen

import com.dalbenex.eltatec.data.model.websocket.PagingSquareResponse
import kotlinx.coroutines.flow.FlowCollector
import com.eltatec.ui.component.main.screen.SquarePackingCoordinator

private class SquareScrollCollector(
    private val allowed: Boolean,
    private val inProgress: Boolean,
    private val responses: List<PagingSquareResponse>,
    private val coordinator: SquarePackingCoordinator,
    private val revision: Long,
    private val onLastPage: () -> Unit,
) : FlowCollector<Pair<Boolean, Int>> {
    override suspend fun emit(value: Pair<Boolean, Int>) {
        val (settled, index) = value
        if (allowed && !inProgress && !settled && responses.isNotEmpty()) {
            // An index outside the list gives a null target id, which is still passed to
            // selectPageById.
            val targetId = responses.getOrNull(index)?.localPageId
            coordinator.selectPageById(revision, targetId)
            // With three responses, index 2 triggers onLastPage.
            if (index == responses.lastIndex) onLastPage()
        }
    }
}
