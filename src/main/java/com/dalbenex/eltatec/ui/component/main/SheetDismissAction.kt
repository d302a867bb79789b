/*
 * Runs when the sheet is dismissed: it sets focusState, notifies the chat view model, clears focus
 * and resets the main view model's sheet to index 0. It then marks the sheet expanded again if
 * expansion was requested or the sheet was showing Expanded.
 */
package com.dalbenex.eltatec.ui.component.main

import androidx.compose.material3.SheetState
import androidx.compose.material3.SheetValue
import androidx.compose.runtime.MutableState
import androidx.compose.ui.focus.FocusManager

class SheetDismissAction(
    private val activity: MainActivity,
    private val expandRequested: Boolean,
    private val sheetState: SheetState,
    private val focusManager: FocusManager,
    private val focusState: MutableState<Boolean>,
) : Function0<Any?> {

    override fun invoke(): Any? {
        focusState.value = true

        activity.chatViewModel.onSheetDismissed()
        // sheetState is read at call time, before the resets below.
        val expand = expandRequested ||
            sheetState.currentValue == SheetValue.Expanded

        focusManager.clearFocus()
        activity.mainViewModel.resetSheetState()
        activity.mainViewModel.setSheetIndex(0)

        // setSheetExpanded comes after the reset and the index change, so it is the last write.
        if (expand) {
            activity.mainViewModel.setSheetExpanded(true)
        }
        return Unit
    }
}
