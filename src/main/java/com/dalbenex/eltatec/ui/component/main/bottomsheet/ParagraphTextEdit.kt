/*
 * A callback that swaps the paragraph at a fixed index for one whose sentence holds new text.
 */
package com.dalbenex.eltatec.ui.component.main.bottomsheet

import androidx.compose.runtime.snapshots.SnapshotStateList
import com.dalbenex.eltatec.ui.component.common.voice.VoiceParagraph

class ParagraphTextEdit(
    private val paragraphs: SnapshotStateList<VoiceParagraph>,
    private val index: Int,
    private val paragraph: VoiceParagraph
) : (String) -> Unit {

    override fun invoke(text: String) {
        // The copy keeps the sentence's other properties.
        val sentence = paragraph.sentence.copy(text = text)
        // Builds from the captured paragraph, not the list's current entry, and the index must be
        // in range.
        paragraphs[index] = VoiceParagraph(sentence, true)
    }

}
