/*
 * Adapts two editor callbacks to commitParagraphEdit and returns its result. Each call passes the
 * same edit, segments, item, model and two states, plus the new content as a list of segments.
 */
package com.eltatec.ui.component.main.screen

import androidx.compose.runtime.MutableState
import com.dalbenex.eltatec.data.model.UserEncyclopediaItem
import com.dalbenex.eltatec.data.model.WikiSegment
import com.dalbenex.eltatec.ui.component.main.MainViewModel

/** Saves an edited wiki paragraph, either from a single segment (kind 0) or from plain text lines. */
internal class WikiParagraphSaveLambda(
    val paragraphEdit: WikiParagraphEdit,
    val segments: List<WikiSegment>,
    val item: UserEncyclopediaItem,
    val model: MainViewModel,
    val textState: MutableState<Pair<Int, List<WikiSegment>>?>,
    val sectionState: MutableState<WikiParagraphEdit?>,
    val kind: Int,
) : (Any?) -> Any? {

    override fun invoke(p1: Any?): Any? {
        return when (kind) {
            // Kind 0 wraps the single segment in a one-element list. Other kinds turn each string
            // into its own "text" segment; for example, ["a", "b"] gives two segments.
            0 -> commitParagraphEdit(paragraphEdit, segments, item, model, textState, sectionState, listOf(p1 as WikiSegment))
            else -> commitParagraphEdit(
                paragraphEdit,
                segments,
                item,
                model,
                textState,
                sectionState,
                (p1 as List<String>).map { text ->
                    WikiSegment("text", text)
                },
            )
        }
    }
}
