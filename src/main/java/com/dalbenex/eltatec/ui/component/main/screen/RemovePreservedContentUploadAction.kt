/*
 * Click callback that discards a preserved content upload. When no upload, square update or
 * publish wait is running, it clears the pending flag and the upload state and plays the delete
 * sound.
 */
package com.dalbenex.eltatec.ui.component.main.screen

import com.dalbenex.eltatec.EltaTecApplication
import com.dalbenex.eltatec.ui.component.main.MainViewModel
import com.dalbenex.eltatec.ui.component.theme.InterfaceSoundCue
import com.dalbenex.eltatec.ui.component.theme.SemanticInterfaceSounds

internal class RemovePreservedContentUploadAction(
    private val receiver: MainViewModel
) : () -> Unit {
    override fun invoke() {
        val session = receiver.composerSession
        // Nothing may be removed while an upload or publication is still running.
        if (receiver.mediaUploadState.isInProgress() || session.isSquareComposerUpdating() || session.isContentPublishWaiting()) {
            return
        }

        // Unlike the cancel action, this cancels no upload session and leaves the composer media
        // in place.
        receiver.setUploadPending(false)
        receiver.clearUploadState()
        SemanticInterfaceSounds.play(EltaTecApplication.context, InterfaceSoundCue.Delete)
    }
}
