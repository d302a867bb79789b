/*
 * Handles a spotlight moving between content codes: chooses the new active spotlight, records a
 * pending one unless pinned, refreshes the view, and stops voice playback tied to the old holder.
 */
package com.dalbenex.eltatec.ui.component.main

import com.dalbenex.eltatec.ui.component.common.voice.VoicePlayback
import com.dalbenex.eltatec.utils.playbackKey

internal class PlanetSpotlightChangeHandler(
    private val model: PlanetViewModel,
) : (String?, String?, Boolean) -> Unit {
    override fun invoke(previousSpotlightCode: String?, nextSpotlightCode: String?, pinned: Boolean) {
        // Active only if not dismissed and its resolved store item is marked unseen; a missing
        // item gives null.
        model.activeSpotlightCode = nextSpotlightCode
            ?.takeUnless { it in model.dismissedSpotlightCodes }
            ?.takeIf { model.contentService.store.getResolvedItem(it)?.isSeen == false }
        // A pinned change leaves nothing pending; otherwise the next code is kept even when it was
        // not made active.
        model.pendingSpotlightCode = if (pinned) null else nextSpotlightCode
        model.refreshSpotlight()
        val playing = model.lastVoicePick
        // Stop the voice that belonged to the holder which just lost the spotlight
        if (playing != null && previousSpotlightCode != null && playing.first == previousSpotlightCode) {
            model.lastVoicePick = null
            val voiceUrl = playing.second
            // Playback stops only when this URL's key is the one currently playing.
            if (voiceUrl.isNotBlank() && VoicePlayback.isCurrent(playbackKey(voiceUrl))) {
                VoicePlayback.stopIfActive()
            }
        }
    }
}
