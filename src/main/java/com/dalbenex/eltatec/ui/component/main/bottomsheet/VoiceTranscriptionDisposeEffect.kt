/*
 * Adapts OnDisposeEffect into the function type that DisposableEffect expects, so an instance can
 * be handed straight to it as the effect block. The ten state holders are fixed at construction
 * and forwarded unchanged on each call.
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
 * Adapter whose result runs [OnDisposeEffect] when the effect leaves composition or its
 * keys change.
 */
class VoiceTranscriptionDisposeEffect(
    private val items: MutableList<File>, private val history: SnapshotStateList<VoiceParagraph>, private val cache: SnapshotStateMap<Int, String>,
    private val showDialog: MutableState<VoiceTake?>, private val isRecording: MutableState<File?>, private val transcript: MutableState<List<VoiceSentence>>,
    private val status: MutableState<String>, private val errorMessage: MutableState<Double>, private val progress: MutableFloatState,
    private val isListening: MutableState<TakePhase>
) : (androidx.compose.runtime.DisposableEffectScope) -> androidx.compose.runtime.DisposableEffectResult {
    /**
     * Calls OnDisposeEffect as an extension on the given scope and returns its result as is,
     * passing the arguments in the same order as the constructor.
     */
    override fun invoke(p1: DisposableEffectScope) =
        p1.OnDisposeEffect(items, history, cache, showDialog, isRecording, transcript, status, errorMessage, progress, isListening)
}
