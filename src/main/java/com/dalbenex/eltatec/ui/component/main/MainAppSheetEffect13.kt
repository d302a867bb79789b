/*
 * Collapses the sheet to its partial height on narrow layouts once frontLayerCollapseRequestId is
 * above zero; wide layouts are left as they are.
 */
package com.dalbenex.eltatec.ui.component.main

import androidx.compose.material3.SheetState

internal class MainAppSheetEffect13(
    private val activity: MainActivity,
    private val useWidePanel: Boolean,
    private val sheetState: SheetState
) {
    suspend operator fun invoke() {
        if (activity.mainViewModel.frontLayerCollapseRequestId > 0L && !useWidePanel) {
            sheetState.partialExpand()
        }
    }
}
