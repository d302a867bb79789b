/*
 * Cancels the composer's pending media upload as a no-argument click callback: it clears the
 * media, cancels the active upload session if there is one, resets the upload state and plays the
 * cancel sound.
 */
package com.dalbenex.eltatec.ui.component.main.screen

import com.dalbenex.eltatec.EltaTecApplication
import com.dalbenex.eltatec.ui.component.main.MainViewModel
import com.dalbenex.eltatec.ui.component.main.clearComposerMedia
import com.dalbenex.eltatec.ui.component.main.isReadyForSmartUpload
import com.dalbenex.eltatec.ui.component.theme.InterfaceSoundCue
import com.dalbenex.eltatec.ui.component.theme.SemanticInterfaceSounds

internal class CancelComposerUploadAction(
    private val receiver: MainViewModel
) : () -> Unit {
    override fun invoke() {
        // Without smart upload readiness the call does nothing at all, not even the sound.
        if (!receiver.isReadyForSmartUpload()) return
        receiver.clearComposerMedia()
        // Read the session id before the pending state is reset.
        val sessionId = receiver.activeContentUploadSessionId
        receiver.setUploadPending(false)
        // With no active session id only local state is reset and no cancel is sent.
        sessionId?.let { receiver.contentUpload.cancel(it) }
        receiver.clearUploadState()
        SemanticInterfaceSounds.play(EltaTecApplication.context, InterfaceSoundCue.Cancel)
    }
}
