/*
 * Writes a new sentence list and string into two Compose states, list first, so one callback
 * updates both values together.
 */
package com.dalbenex.eltatec.ui.component.main.bottomsheet

import androidx.compose.runtime.MutableState
import com.dalbenex.eltatec.ui.component.common.voice.VoiceSentence

class TranscriptionStateUpdater(
    private val textState: MutableState<List<VoiceSentence>>,
    private val wordsState: MutableState<String>
) : (List<VoiceSentence>, String) -> Unit {
    override fun invoke(objects: List<VoiceSentence>, string: String) {
        textState.value = objects
        wordsState.value = string
    }
}
