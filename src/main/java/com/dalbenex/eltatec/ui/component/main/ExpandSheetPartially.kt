/*
 * Suspends until the given sheet settles partially expanded.
 */
package com.dalbenex.eltatec.ui.component.main

import androidx.compose.material3.SheetState

internal suspend fun expandSheetPartially(sheetState: SheetState) {
    sheetState.partialExpand()
}
