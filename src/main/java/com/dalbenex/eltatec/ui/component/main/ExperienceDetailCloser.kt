/*
 * Closes an open experience-session detail on narrow layouts by clearing the view model flag and
 * then partially expanding the sheet; wide layouts are left as they are.
 */
package com.dalbenex.eltatec.ui.component.main

import androidx.compose.material3.SheetState

internal suspend fun closeExperienceDetailIfNarrow(
    activity: MainActivity,
    useWidePanel: Boolean,
    sheetState: SheetState,
) {
    with(activity) {
        if (mainViewModel.experienceSessionDetailOpen && !useWidePanel) {
            mainViewModel.setExperienceSessionDetailOpen(false)
            sheetState.partialExpand()
        }
    }
}
