/*
 * Plays the close interface sound each time the main modal sheet goes from visible to hidden,
 * watching isVisible until the collecting coroutine is cancelled.
 */
package com.dalbenex.eltatec.ui.component.main

import android.content.Context

import androidx.compose.material.ModalBottomSheetState
import androidx.compose.runtime.snapshotFlow

import com.dalbenex.eltatec.ui.component.theme.InterfaceSoundCue
import com.dalbenex.eltatec.ui.component.theme.SemanticInterfaceSounds

internal suspend fun observeSheetVisibility(stateMain: ModalBottomSheetState, context: Context) {
        // This is seeded from the current visibility so the first emission cannot count as a
        // close.
        var wasVisible = stateMain.isVisible
        snapshotFlow { stateMain.isVisible }.collect { isVisible ->
            if (wasVisible && !isVisible) {
                SemanticInterfaceSounds.play(context, InterfaceSoundCue.Close)
            }
            wasVisible = isVisible
        }
}
