/*
 * Applies a voice-language pick by saving it through `ChatVoiceLanguage` and mirroring it into
 * `state`. Kind 0 always saves. Other kinds play the select sound first.
 */
package com.dalbenex.eltatec.ui.component.chat

import android.content.Context
import androidx.compose.runtime.MutableState
import com.dalbenex.eltatec.ui.component.theme.InterfaceSoundCue
import com.dalbenex.eltatec.ui.component.theme.SemanticInterfaceSounds

class ChatVoiceLanguageSelector(
    @JvmField val context: Context,
    @JvmField val state: MutableState<String>,
    @JvmField val kind: Int,
) : (String) -> Unit {
    override fun invoke(p1: String) {
        when (kind) {
            0 -> {
                ChatVoiceLanguage.saveVoiceLanguage(context, p1)
                state.value = p1
            }
            else -> {
                // Picking the language already in state does nothing: no sound, no save and no
                // state write.
                if (p1 != state.value) {
                    SemanticInterfaceSounds.play(context, InterfaceSoundCue.Select)
                    ChatVoiceLanguage.saveVoiceLanguage(context, p1)
                    state.value = p1
                }
            }
        }
    }
}
