/*
 * Wires the sheet's transcription state into Compose's dispose step: the returned
 * DisposableEffectResult is meant to be the result of a DisposableEffect block, and the state
 * holders it receives are the same ones handOver and TranscriptItem read and write.
 */
package com.dalbenex.eltatec.ui.component.main.bottomsheet

import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.DisposableEffectScope
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.runtime.snapshots.SnapshotStateMap
import com.dalbenex.eltatec.ui.component.common.voice.VoiceParagraph
import com.dalbenex.eltatec.ui.component.common.voice.VoiceSentence
import com.dalbenex.eltatec.ui.component.common.voice.VoiceTake
import java.io.File

/**
 * Runs [resetTranscription] when the effect leaves the composition.
 */
internal fun DisposableEffectScope.OnDisposeEffect(
    stretches: MutableList<File>,
    paragraphs: SnapshotStateList<VoiceParagraph>,
    liveEdits: SnapshotStateMap<Int, String>,
    take: MutableState<VoiceTake?>,
    joined: MutableState<File?>,
    live: MutableState<List<VoiceSentence>>,
    unsettled: MutableState<String>,
    recorded: MutableState<Double>,
    level: MutableFloatState,
    phase: MutableState<TakePhase>,
): DisposableEffectResult = onDispose {
    // Compose also calls this when the effect's keys change, not only on leaving, so either event
    // triggers the same reset that handOver runs after a stored take.
    resetTranscription(stretches, paragraphs, liveEdits, take, joined, live, unsettled, recorded, level, phase)
}
