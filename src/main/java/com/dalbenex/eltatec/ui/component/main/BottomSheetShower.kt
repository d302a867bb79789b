/*
 * Shows the main modal bottom sheet when the view model's bottomSheetStateMain flag is set,
 * playing a sound before the sheet appears.
 */
package com.dalbenex.eltatec.ui.component.main

import androidx.compose.material.ModalBottomSheetState

import com.dalbenex.eltatec.ui.component.theme.playSound

internal suspend fun showMainBottomSheet(
    mainActivity: MainActivity,
    activity: MainActivity,
    stateMain: ModalBottomSheetState,
) {
    with(mainActivity) {
        if (mainViewModel.bottomSheetStateMain) {
            playSound(activity, "whoosh.mp3")
            try {
                stateMain.show()
            } finally {
                mainViewModel.clearBottomSheetPending()
            }
        }
    }
}
