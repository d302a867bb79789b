/*
 * Writes an edited string into one text slot of an audio block and puts a rebuilt block, with the
 * same segment, back into the draft.
 */
package com.eltatec.ui.component.main.screen

import com.dalbenex.eltatec.data.model.WikiSegment

class AudioTextEditor(
  private val draft: WikiEditorDraft,
  private val blockIndex: Int,
  private val textIndex: Int
) : (String) -> Unit {
  override fun invoke(edited: String) {
    // An out-of-range block index or a non-audio block ends the call silently, but a bad textIndex
    // makes set throw.
    val audioBlock = draft.blocks.getOrNull(blockIndex) as? WikiEditorDraft.Block.Audio ?: return
    val texts = audioBlock.texts.toMutableList().apply { set(textIndex, edited) }
    val segment: WikiSegment = audioBlock.segment
    draft.blocks[blockIndex] = WikiEditorDraft.Block.Audio(segment, texts)
  }
}
