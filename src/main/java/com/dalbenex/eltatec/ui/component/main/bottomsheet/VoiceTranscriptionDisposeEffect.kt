package com.dalbenex.eltatec.ui.component.main.bottomsheet

import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.DisposableEffectScope
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.runtime.snapshots.SnapshotStateMap

/**
 * Adapter whose result runs VoiceTranscriptionOnDispose when the effect leaves composition or its
 * keys change.
 */
class VoiceTranscriptionDisposeEffect(
    private val items: List<String>, private val history: SnapshotStateList<Any>, private val cache: SnapshotStateMap<Int, Any>,
    private val showDialog: MutableState<Boolean>, private val isRecording: MutableState<Boolean>, private val transcript: MutableState<String?>,
    private val status: MutableState<String?>, private val errorMessage: MutableState<String>, private val progress: MutableFloatState,
    private val isListening: MutableState<Boolean>
) : (androidx.compose.runtime.DisposableEffectScope) -> androidx.compose.runtime.DisposableEffectResult {
    /**
     * Passes the state holders themselves, not their current values, so the cleanup works on
     * whatever they hold when it runs.
     */
    override fun invoke(p1: DisposableEffectScope) =
        VoiceTranscriptionOnDispose(items, history, cache, showDialog, isRecording, transcript, status, errorMessage, progress, isListening)
}
