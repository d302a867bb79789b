/*
 * Suspends while the sheet animates to its partially expanded state.
 */
package com.dalbenex.eltatec.ui.component.main

import androidx.compose.material3.SheetState

internal suspend fun partialExpandSheet(sheetState: SheetState) {
    sheetState.partialExpand()
}
