/*
 * Handles a tap on a single playlist part: it plays the select sound cue, then asks the player
 * manager to toggle that item rather than the whole entry.
 */
package com.eltatec.ui.component.main.screen

import android.content.Context
import com.dalbenex.eltatec.ui.component.common.media.MediaPlayerItem
import com.dalbenex.eltatec.ui.component.common.media.MediaPlayerManager
import com.dalbenex.eltatec.ui.component.theme.InterfaceSoundCue
import com.dalbenex.eltatec.ui.component.theme.SemanticInterfaceSounds

internal class PlaylistItemSelectAction(
    private val context: Context,
    private val manager: MediaPlayerManager,
    private val item: MediaPlayerItem,
) : Function0<Unit> {
    override fun invoke() {
        SemanticInterfaceSounds.play(context, InterfaceSoundCue.Select)
        manager.toggleItem(item)
    }
}
