/*
 * Decides whether the composer may close. With a source content code set, it plays the open cue,
 * raises the delete confirmation and returns false. Otherwise it plays the cancel cue, resets the
 * session when allowed and returns true.
 */
package com.dalbenex.eltatec.ui.component.main.screen

import android.content.Context
import androidx.compose.runtime.MutableState
import com.dalbenex.eltatec.ui.component.main.MainViewModel
import com.dalbenex.eltatec.ui.component.theme.InterfaceSoundCue
import com.dalbenex.eltatec.ui.component.theme.SemanticInterfaceSounds

internal fun discardComposer(
    model: MainViewModel,
    context: Context,
    showExistingContentDeleteConfirmation: MutableState<Boolean>,
): Boolean {
    return if (model.composerSourceContentCode != null) {
        SemanticInterfaceSounds.play(context, InterfaceSoundCue.Open)
        showExistingContentDeleteConfirmation.value = true
        false
    } else {
        SemanticInterfaceSounds.play(context, InterfaceSoundCue.Cancel)
        val session = model.composerSession
        // A session that cannot reset is left as it is, yet the result is still true.
        if (session.canReset()) {
            session.resetComposerState()
        }
        true
    }
}
