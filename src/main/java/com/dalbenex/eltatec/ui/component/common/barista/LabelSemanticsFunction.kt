/*
 * Acts either as a semantics block that sets the content description to the stored text and
 * returns Unit, or as a predicate over map entries whose value is a CharacterTrack, true when that
 * track's state URL equals the text.
 */
package com.dalbenex.eltatec.ui.component.common.barista

import androidx.compose.ui.semantics.SemanticsPropertyReceiver
import androidx.compose.ui.semantics.contentDescription
import com.dalbenex.eltatec.ui.component.main.screen.characters.CharacterTrack

class LabelSemanticsFunction(
    val text: String,
    val kind: Int, // 0: sets the content description, otherwise: matches a track entry by URL.
) : (Any) -> Any {
    override fun invoke(target: Any): Any = when (kind) {
        0 -> Unit.also {
            (target as SemanticsPropertyReceiver).contentDescription = text
        }
        else -> (target as Map.Entry<*, *>).let { entry ->
            (entry.value as CharacterTrack).state.url == text
        }
    }
}
