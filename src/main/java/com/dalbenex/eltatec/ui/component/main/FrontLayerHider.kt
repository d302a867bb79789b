/*
 * Lets callers hide the front-layer sheet from a coroutine; hide suspends while the sheet
 * animates.
 */
package com.dalbenex.eltatec.ui.component.main

import androidx.compose.material.ExperimentalMaterialApi
import androidx.compose.material.ModalBottomSheetState

@OptIn(ExperimentalMaterialApi::class)
internal class FrontLayerHider(
    private val stateFrontLayer: ModalBottomSheetState
) {

    suspend fun hide() {
        stateFrontLayer.hide()
    }
}
