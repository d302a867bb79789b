/*
 * Pushes the current show flag into the main view model as the front-layer sheet's visibility.
 */
package com.dalbenex.eltatec.ui.component.main

import androidx.compose.runtime.MutableState

internal class SheetOpenStateUpdater(
    private val activity: MainActivity,
    private val isShow: MutableState<Boolean>
) {

    suspend fun update() {
        activity.mainViewModel.setFrontLayerSheetVisible(isShow.value)
    }
}
