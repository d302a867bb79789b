/*
 * Handles a tap on a planet item. In thread mode it reloads the tapped square, but only if that
 * square belongs to the content thread already open. In other modes it either opens the create
 * panel aimed at the square or opens the given thread. A thread-mode tap does nothing more when no
 * thread is active or when the square's id is not in the content store.
 */
package com.eltatec.ui.component.main.screen

import androidx.compose.runtime.MutableState
import com.dalbenex.eltatec.data.model.Square
import com.dalbenex.eltatec.ui.component.main.ContentThreadLoadingReset
import com.dalbenex.eltatec.ui.component.main.MainViewModel
import com.dalbenex.eltatec.ui.component.main.PlanetViewModel
import com.dalbenex.eltatec.ui.component.main.navigation.ActivityPanelPage
import com.dalbenex.eltatec.ui.component.main.navigation.NavigationDestination

class PlanetItemClickAction(
    val isThreadMode: Boolean,
    val viewModel: MainViewModel,
    val square: Square,
    val openCreate: Boolean,
    val thread: NavigationDestination.ContentThread,
    val planetViewModel: PlanetViewModel,
    val sheetVisible: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() {
        // The sheet is hidden before the early returns below, so it closes even when the lookups
        // fail.
        sheetVisible.value = false
        if (isThreadMode) {
            val selectedId = square.id
            val selectedThread = viewModel.activeContentThread ?: return
            val item = viewModel.contentService.store.getItemById(selectedId) ?: return
            // Only reload when the tapped item belongs to the open thread.
            if (selectedThread.contentCode == item.contentCode) {
                // contentThreadRequestId is read at tap time, so the reset object carries the
                // request id that was current when this fetch began.
                viewModel.fetchSquare(
                    selectedId,
                    false,
                    ContentThreadLoadingReset(
                        viewModel,
                        selectedThread,
                        viewModel.contentThreadRequestId,
                    ),
                )
            }
        } else {
            // Outside thread mode, openCreate picks between the create panel and opening the
            // thread.
            if (openCreate) {
                viewModel.setCreateTarget(square)
                viewModel.openActivityPanel(ActivityPanelPage.Create, true)
            } else {
                // On this path the content code comes from the thread destination, not from the
                // square.
                viewModel.openContentThread(thread.contentCode, planetViewModel.threadOrigin())
            }
        }
    }
}
