/*
 * Edits a wiki paragraph as a list of text and recorded-audio blocks inside a modal bottom sheet.
 * WikiParagraphEditor builds one WikiEditorDraft, and WikiEditorForm renders its blocks and writes
 * each edit back into draft.blocks by index. The trailing slot edits draft.closingText. Saving
 * converts the draft with toSegments, either as it stands or, after an uploaded recording, with
 * one extra audio segment appended through toSegments(voice).
 */
package com.eltatec.ui.component.main.screen

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.Text
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import com.dalbenex.eltatec.R
import com.dalbenex.eltatec.data.model.WikiSegment
import com.dalbenex.eltatec.data.model.websocket.PostVoiceSentence
import com.dalbenex.eltatec.ui.component.common.voice.VoicePlayback
import com.dalbenex.eltatec.ui.component.common.voice.VoiceSentence
import com.dalbenex.eltatec.ui.component.common.voice.joinTokens
import com.dalbenex.eltatec.ui.component.main.bottomsheet.TranscriptRow
import com.dalbenex.eltatec.ui.component.main.bottomsheet.VoiceTranscriptionSheet
import com.dalbenex.eltatec.ui.component.main.bottomsheet.transcriptStyle
import com.eltatec.ui.component.main.screen.WikiEditorDraft.Block
import com.dalbenex.eltatec.ui.component.theme.FcColors
import com.dalbenex.eltatec.ui.component.theme.FcSpacing
import java.io.File

/**
 * Edits never mutate a block in place: each callback stores a copy at the same index of
 * draft.blocks.
 */
@Composable
internal fun WikiEditorForm(draft: WikiEditorDraft) {
    // Only keys with the "transcript:" prefix count as current playback, so every row sees null
    // while anything else is playing; the row keys built below carry that prefix.
    val playing = VoicePlayback.current?.key?.takeIf { it.startsWith("transcript:") }
    Column(
        verticalArrangement = Arrangement.spacedBy(FcSpacing.loose),
    ) {
        draft.blocks.forEachIndexed { i, block ->
            when (block) {
                is Block.Text -> {
                    // The placeholder depends on the whole draft producing no segments, not on
                    // this block alone, so a later empty text block shows no hint once any content
                    // exists.
                    val empty = draft.toSegments(null).isEmpty()
                    WikiEditorTextField(
                        value = block.text,
                        showPlaceholder = empty,
                        onValueChange = { newText ->
                            (draft.blocks.getOrNull(i) as? Block.Text)?.let {
                                // The block is looked up again by index when the edit arrives; if
                                // that index no longer holds a Text block, the edit is dropped.
                                draft.blocks[i] = it.copy(text = newText)
                            }
                        },
                    )
                }
                is Block.Audio -> {
                    // A null sentence list acts as empty, so every row then falls back to start
                    // 0.0 and end at the segment duration, or 0.0 when that is null too.
                    val sentences = block.segment.sentences.orEmpty()
                    block.texts.forEachIndexed { j, text ->
                        // Rows without a timed sentence get no audio to play.
                        val s = sentences.getOrNull(j)
                        // For example, with two timed sentences and three texts, the third row
                        // spans 0.0 to the segment duration and gets no audio URL.
                        val span = VoiceSentence(
                            start = s?.start ?: 0.0,
                            end = s?.end ?: (block.segment.duration ?: 0.0),
                            text = text,
                        )
                        // The key combines block index i and row index j, so keys stay distinct
                        // within this form.
                        val key = "transcript:wiki:$i:$j"
                        // trailingEnd is the next sentence's start, and null on the last row or
                        // when no later timed sentence exists.
                        TranscriptRow(
                            sentence = span,
                            rowKey = key,
                            current = playing,
                            audioUrl = block.segment.audioUrl.takeIf { s != null },
                            trailingEnd = sentences.getOrNull(j + 1)?.start,
                            accent = FcColors.warmAccent,
                            onTextChange = { newText ->
                                val b = draft.blocks.getOrNull(i) as? Block.Audio
                                if (b != null) {
                                    val updated = b.texts.toMutableList()
                                    // An index past the current texts leaves the list unchanged,
                                    // though the copied block is still written back.
                                    if (j < updated.size) updated[j] = newText
                                    draft.blocks[i] = b.copy(texts = updated)
                                }
                            },
                        )
                    }
                }
            }
        }
    }
}

/** Minimal multiline text field with an optional placeholder while empty. */
@Composable
fun WikiEditorTextField(
    value: String,
    showPlaceholder: Boolean,
    onValueChange: (String) -> Unit,
) {
    Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.Top) {
        // The fixed 24dp spacer indents the field from the start edge.
        Spacer(Modifier.width(24.dp))
        Box(Modifier.weight(1f), contentAlignment = Alignment.TopStart) {
            // The placeholder sits underneath the field in the same top-start Box, so it shows
            // only while the field is empty.
            if (value.isEmpty() && showPlaceholder) {
                Text(
                    stringResource(R.string.wiki_edit_placeholder),
                    color = FcColors.contentText.copy(alpha = 0.25f),
                    style = transcriptStyle(),
                )
            }
            BasicTextField(
                value = value,
                onValueChange = onValueChange,
                modifier = Modifier.fillMaxWidth(),
                textStyle = transcriptStyle(),
                cursorBrush = SolidColor(FcColors.warmAccent),
            )
        }
    }
}

/**
 * Wiki paragraph editor shown in a modal bottom sheet, reusing the voice
 * transcription sheet. A recorded voice is uploaded through [uploadVoice]
 * and the resulting segments are persisted via [onSave].
 */
@Composable
fun WikiParagraphEditor(
    segments: List<WikiSegment>,
    trailingAllowed: Boolean,
    onDismiss: () -> Unit,
    uploadVoice: suspend (File) -> String?,
    onSave: (List<WikiSegment>) -> Boolean,
) {
    // remember has no keys, so the draft is built once from the first segments and
    // trailingAllowed; later values of those parameters are ignored while the sheet stays
    // composed.
    val draft = remember { WikiEditorDraft(segments, trailingAllowed) }
    ModalBottomSheet(
        onDismissRequest = onDismiss,
        sheetState = rememberModalBottomSheetState(true),
        containerColor = FcColors.surface,
    ) {
        // The sheet content takes 85% of the available height, and imePadding keeps it above the
        // soft keyboard.
        Box(Modifier.fillMaxWidth().fillMaxHeight(0.85f).imePadding()) {
            // onTranscribe returns false without saving when uploadVoice yields null; otherwise it
            // returns whatever onSave reports, as onPrimaryClick does.
            VoiceTranscriptionSheet(
                height = FcSpacing.loose,
                editable = true,
                onDismiss = onDismiss,
                accent = FcColors.warmAccent,
                isEditing = false,
                form = { WikiEditorForm(draft) },
                trailing = { showPlaceholder ->
                    if (showPlaceholder || draft.closingText.isNotEmpty()) {
                        // The closing field always passes false for showPlaceholder, so it never
                        // draws a hint itself; it appears only when the sheet asks for a
                        // placeholder or closing text exists.
                        WikiEditorTextField(draft.closingText, false) { draft.closingText = it }
                    }
                },
                onClearForm = draft::clear,
                onPrimaryClick = { onSave(draft.toSegments(null)) },
                onTranscribe = { file, duration, sentences ->
                    val url = uploadVoice(file) ?: return@VoiceTranscriptionSheet false
                    val text = joinTokens(ArrayList(sentences.map { it.text }))
                    val voice = WikiSegment(
                        type = "audio",
                        text = text,
                        audioUrl = url,
                        duration = duration,
                        sentences = sentences.map { s ->
                            PostVoiceSentence(start = s.start, end = s.end, text = s.text)
                        },
                    )
                    onSave(draft.toSegments(voice))
                },
            )
        }
    }
}
