/*
 * Opens the front-layer sheet only when the pending request flag is set, playing a whoosh sound
 * first.
 */
package com.dalbenex.eltatec.ui.component.main

import androidx.compose.material.ExperimentalMaterialApi
import androidx.compose.material.ModalBottomSheetState
import androidx.compose.runtime.MutableState

import com.dalbenex.eltatec.ui.component.theme.playSound

@OptIn(ExperimentalMaterialApi::class)
internal class FrontLayerSoundPlayer(
    private val activity: MainActivity,
    private val stateFrontLayer: ModalBottomSheetState,
    private val frontLayerBottomSheetState: MutableState<Boolean>
) {

    suspend fun play() {
        if (!frontLayerBottomSheetState.value) {
            return
        }
        playSound(activity, "whoosh.mp3")
        try {
            stateFrontLayer.show()
        } finally {
            frontLayerBottomSheetState.value = false
        }
    }
}
