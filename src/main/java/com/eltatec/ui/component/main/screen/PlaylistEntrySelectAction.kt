/*
 * Handles a tap on a playlist entry: it plays the select sound cue, then asks the player manager
 * to toggle that whole entry.
 */
package com.eltatec.ui.component.main.screen

import android.content.Context
import com.dalbenex.eltatec.ui.component.common.media.MediaPlayerManager
import com.dalbenex.eltatec.ui.component.common.media.MediaPlaylistEntry
import com.dalbenex.eltatec.ui.component.theme.InterfaceSoundCue
import com.dalbenex.eltatec.ui.component.theme.SemanticInterfaceSounds

internal class PlaylistEntrySelectAction(
    private val context: Context,
    private val manager: MediaPlayerManager,
    private val entry: MediaPlaylistEntry
) : Function0<Unit> {
    override fun invoke() {
        // The sound is played before the toggle, so it is heard whether the toggle starts or stops
        // playback.
        SemanticInterfaceSounds.play(context, InterfaceSoundCue.Select)
        manager.toggleEntry(entry)
    }
}
