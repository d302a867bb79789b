package com.dalbenex.eltatec.ui.component.main.bottomsheet

import android.net.Uri
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.ui.graphics.Color
import com.dalbenex.eltatec.ui.component.common.voice.VoiceParagraph
import com.dalbenex.eltatec.ui.component.common.voice.VoiceSentence
import java.io.File

/**
 * One row of the transcript list. The row ends where the next paragraph starts or, after the last
 * paragraph, where the first live sentence starts; the joined recording is offered for playback
 * only while nothing is being recorded.
 */
@Composable
internal fun LazyItemScope.TranscriptItem(
    index: Int,
    paragraph: VoiceParagraph,
    paragraphs: SnapshotStateList<VoiceParagraph>,
    playingKey: String?,
    guidelineColor: Color,
    live: MutableState<List<VoiceSentence>>,
    recorded: MutableState<Double>,
    joined: MutableState<File?>,
    recording: Boolean,
) {
    // Live sentence times are added to recorded.value, so they count from the end of the recorded
    // part. With recorded 12.0 and a first live start of 1.5, the last paragraph ends at 13.5. The
    // end is null when neither source has a sentence.
    val nextStart = paragraphs.getOrNull(index + 1)?.sentence?.start
        ?: live.value.firstOrNull()?.let { sentence -> recorded.value + sentence.start }
    val audio = joined.value?.takeUnless { recording }?.let { Uri.fromFile(it).toString() }
    // Keyed on index and paragraph, so an edit always replaces the current paragraph at its
    // current position.
    val onEdit = remember(index, paragraph) {
        { text: String ->
            paragraphs[index] = paragraph.copy(sentence = paragraph.sentence.copy(text = text))
        }
    }
    TranscriptRow(paragraph.sentence, "transcript:$index", playingKey, audio, nextStart, guidelineColor, onEdit)
}
