/*
 * On wide layouts, calls cancelAutoHide while home is shown and autoHideIfEmpty otherwise; narrow
 * layouts do nothing.
 */
package com.dalbenex.eltatec.ui.component.main

internal suspend fun switchActivityPanel(
    useWidePanel: Boolean,
    showsHome: Boolean,
    activity: MainActivity,
) {
    if (!useWidePanel) return
    with(activity.mainViewModel.activityPanel) {
        if (showsHome) cancelAutoHide() else autoHideIfEmpty()
    }
}
