/*
 * Compose effect cleanup for one wiki section: stops "wiki:" voice playback, removes the section's
 * key from the page's open sections and clears editing only if this section was editing.
 */
package com.dalbenex.eltatec.ui.component.main.screen

import androidx.compose.runtime.DisposableEffectResult
import com.dalbenex.eltatec.ui.component.common.voice.VoicePlayback
import com.dalbenex.eltatec.ui.component.main.PersonalPageState

internal class PersonalPageDisposeEffect(private val state: PersonalPageState, private val sectionKey: String, private val wasEditing: Boolean): DisposableEffectResult {
    override fun dispose() {
        VoicePlayback.stopForKey("wiki:")
        state.wikiOpenSections.remove(sectionKey)
        // wasEditing is captured when the effect is created, so this section never resets editing
        // it did not start.
        if (wasEditing) {
            state.wikiEditing = false
        }
    }
}
