/*
 * Brings a bottom sheet in line with the view model's front-layer flags when run as a suspend
 * effect. If frontLayerscaffoldState is set, it may first initialise chat and publish content sign
 * 1, and then opens the panel. A wide layout gets Expanded written to narrowSheetValue, and a
 * narrow one animates sheetState.expand(). If the flag is clear on a narrow layout, it collapses
 * the sheet to its partial height.
 */
package com.dalbenex.eltatec.ui.component.main

import androidx.compose.material3.SheetState
import androidx.compose.material3.SheetValue
import androidx.compose.runtime.MutableState

internal class MainAppSheetEffect11(
    private val activity: MainActivity,
    private val frontLayerContentSign: Int,
    private val useWidePanel: Boolean,
    private val sheetState: SheetState,
    private val narrowSheetValue: MutableState<SheetValue>
) {
    suspend operator fun invoke() {
        val viewModel = activity.mainViewModel
        if (viewModel.frontLayerscaffoldState) {
            // Needs the sign captured at construction to be 1 and chat to still need initialising;
            // whenever this is true, shouldOpenPanel is true as well.
            val shouldForceChat = frontLayerContentSign == 1 && viewModel.activityPanel.needsChatInitialization
            val shouldOpenPanel =
                shouldForceChat ||
                    viewModel.frontLayerContentSignObserve.value == null ||
                    viewModel.frontLayerContentSignObserve.value != 1 ||
                    viewModel.activityPanel.isInteractionLocked()
            // Marks chat as initialised, then resets notification state, hides an empty panel,
            // clears live events and publishes sign 1.
            if (shouldForceChat && viewModel.activityPanel.needsChatInitialization) {
                val preparedPanel = viewModel.activityPanel
                preparedPanel.markChatInitialized()
                viewModel.resetHomeNotificationState()
                viewModel.activityPanel.autoHideIfEmpty()
                viewModel.liveEvents.clear()
                viewModel.mutableFrontLayerContentSignObserve.value = 1
            }
            // The wide layout sets Expanded whatever shouldOpenPanel says; only the narrow layout
            // checks it and suspends on the animation.
            if (useWidePanel) {
                narrowSheetValue.value = SheetValue.Expanded
            }
            if (!useWidePanel && shouldOpenPanel) {
                sheetState.expand()
            }
        } else if (!useWidePanel) {
            if (frontLayerContentSign == 1) {
                // While interaction is locked the sign stays at 1, but the sheet is still
                // collapsed.
                if (!viewModel.activityPanel.isInteractionLocked()) {
                    viewModel.setFrontLayerContentSign(0)
                }
                sheetState.partialExpand()
            } else if (viewModel.confirmCloseFrontLayerScaffold) {
                // Collapses first and clears the confirm flag afterwards, so the flag stays set if
                // partialExpand is cancelled.
                sheetState.partialExpand()
                viewModel.setConfirmCloseFrontLayerScaffold(false)
            }
        }
    }
}
