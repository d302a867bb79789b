package com.dalbenex.eltatec.ui.component.main.bottomsheet

import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.runtime.snapshots.SnapshotStateMap
import com.dalbenex.eltatec.ui.component.common.voice.VoiceParagraph
import com.dalbenex.eltatec.ui.component.common.voice.VoiceSentence
import com.dalbenex.eltatec.ui.component.common.voice.VoiceTake
import java.io.File

/**
 * Hands the joined recording and its transcript to [onHandOver]. Without a recording or a transcript
 * there is nothing to hand over, and [onConfirmWithoutTake] decides whether the sheet closes anyway.
 * The upload-in-flight state is held around [onHandOver]; a refused hand-over leaves everything as it was.
 */
internal suspend fun handOver(
    paragraphs: SnapshotStateList<VoiceParagraph>,
    onConfirmWithoutTake: (() -> Boolean)?,
    onDismiss: () -> Unit,
    onHandOver: suspend (File, Double, List<VoiceSentence>) -> Boolean,
    take: MutableState<VoiceTake?>,
    stretches: MutableList<File>,
    directory: File,
    liveEdits: SnapshotStateMap<Int, String>,
    phase: MutableState<TakePhase>,
    level: MutableFloatState,
    recorded: MutableState<Double>,
    joined: MutableState<File?>,
    live: MutableState<List<VoiceSentence>>,
    unsettled: MutableState<String>,
    uploading: MutableState<Boolean>,
) {
    // Capture the stretch of the take still in progress.
    if (take.value != null) {
        captureStretch(paragraphs, stretches, directory, liveEdits, take, phase, level, recorded, joined, live, unsettled)
    }
    val file = joined.value
    val shown = paragraphs.toList()
    // An unedited transcript of exactly one paragraph may lose its closing full stop. "Hello."
    // becomes "Hello", but "Hi. There.", "Wait..." and "Go!." keep theirs.
    val restored = shown.singleOrNull()?.takeIf { !it.edited }?.let { paragraph ->
        // A lone sentence that ends in a single full stop and holds no other sentence punctuation
        // loses that stop.
        val raw = paragraph.sentence.text.trim()
        // On an empty text this is empty too, and the stop is never dropped because nothing ends
        // in a stop.
        val bare = raw.dropLast(1)
        val dropStop = (raw.endsWith(".") || raw.endsWith("。"))
            && bare.none { mark -> mark in ".。!?！？" }
            && !raw.endsWith("..")
        if (dropStop) listOf(
            paragraph.copy(sentence = paragraph.sentence.copy(text = bare.trim())),
        ) else null
    } ?: shown
    // Start times are clamped to rise steadily within 0..total, and each end to at least its
    // start. With total 10.0 and starts 3.0 then 2.0, the second start becomes 3.0.
    val total = recorded.value
    var clock = 0.0
    val sentences = restored.mapNotNull { paragraph ->
        val words = paragraph.sentence.text.replace(Regex("""\s*\n\s*"""), " ").trim()
        if (words.isEmpty()) null else VoiceSentence(
            start = paragraph.sentence.start.coerceIn(clock, total).also { clock = it },
            end = paragraph.sentence.end.coerceIn(clock, total),
            text = words,
        )
    }
    // A hand-over needs a joined file, at least one sentence and a positive length. Otherwise only
    // the host's confirmation can close the sheet.
    if (file != null && sentences.isNotEmpty() && recorded.value > 0) {
        uploading.value = true
        val stored = onHandOver(file, recorded.value, sentences)
        uploading.value = false
        // A refused take keeps everything as it was.
        if (!stored) return
    } else if (onConfirmWithoutTake?.invoke() == true) {
        // Nothing to hand over, but the host confirmed closing the sheet.
    } else {
        return
    }
    // Clear the take and close the sheet.
    resetTranscription(stretches, paragraphs, liveEdits, take, joined, live, unsettled, recorded, level, phase)
    // The sheet closes only after the take state has been cleared.
    onDismiss()
}
