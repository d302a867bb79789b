/*
 * Opens the panel when the scaffold flag is set and frontLayerExpandRequestId is above zero. Wide
 * layouts get Expanded written to narrowSheetValue, and narrow ones animate sheetState.expand();
 * an id of 0 or less does nothing.
 */
package com.dalbenex.eltatec.ui.component.main

import androidx.compose.material3.SheetState
import androidx.compose.material3.SheetValue
import androidx.compose.runtime.MutableState

internal class MainAppSheetEffect12(
    private val activity: MainActivity,
    private val useWidePanel: Boolean,
    private val sheetState: SheetState,
    private val narrowSheetValue: MutableState<SheetValue>
) {
    suspend operator fun invoke() {
        val viewModel = activity.mainViewModel
        if (viewModel.frontLayerscaffoldState && viewModel.frontLayerExpandRequestId > 0L) {
            if (useWidePanel) {
                narrowSheetValue.value = SheetValue.Expanded
            } else {
                sheetState.expand()
            }
        }
    }
}
