/*
 * Keeps the bottom sheet in step with changes between wide and narrow panels. Each change of width
 * clears focus and records the new width, and in wide mode the function returns at once. On a
 * switch back to narrow, it restores the saved Expanded or partially expanded value. It then keeps
 * copying the sheet's current value into narrowSheetValue until the coroutine is cancelled.
 */
package com.dalbenex.eltatec.ui.component.main

import androidx.compose.material3.SheetState
import androidx.compose.material3.SheetValue
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshotFlow
import androidx.compose.ui.focus.FocusManager

import java.util.concurrent.CancellationException

import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.ensureActive

internal suspend fun syncPanelWidth(
    useWidePanel: Boolean,
    focusManager: FocusManager,
    sheetState: SheetState,
    previousPanelWasWide: MutableState<Boolean>,
    narrowSheetValue: MutableState<SheetValue>,
) {
        // This must be read before the next lines overwrite previousPanelWasWide.
        val switchedToNarrow = previousPanelWasWide.value && !useWidePanel
        if (previousPanelWasWide.value != useWidePanel) {
            focusManager.clearFocus()
        }
        previousPanelWasWide.value = useWidePanel
        if (useWidePanel) {
            return
        }
        if (switchedToNarrow) {
            try {
                if (narrowSheetValue.value == SheetValue.Expanded) {
                    sheetState.expand()
                } else {
                    sheetState.partialExpand()
                }
            } catch (e: CancellationException) {
                // A cancelled animation is swallowed unless this coroutine itself was cancelled,
                // in which case ensureActive rethrows.
                currentCoroutineContext().ensureActive()
            }
        }
        snapshotFlow { sheetState.currentValue }.collect { value ->
            narrowSheetValue.value = value
        }
}
