/*
 * Starts a voice hand-over from a tap. Invoking the object plays a check sound and clears focus.
 * Unless a hand-over is already flagged or running, it then launches handOver in the given scope.
 * The states, lists and files come from the caller and are forwarded unchanged, so handOver and
 * the UI share the same instances. The last launched Job is kept so a second tap cannot start an
 * overlapping run.
 */
package com.dalbenex.eltatec.ui.component.main.bottomsheet

import android.content.Context
import androidx.compose.ui.focus.FocusManager
import com.dalbenex.eltatec.ui.component.common.voice.VoiceParagraph
import com.dalbenex.eltatec.ui.component.common.voice.VoiceSentence
import com.dalbenex.eltatec.ui.component.common.voice.VoiceTake
import com.dalbenex.eltatec.ui.component.theme.InterfaceSoundCue
import com.dalbenex.eltatec.ui.component.theme.SemanticInterfaceSounds
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

/**
 * Implements Function0<Unit>, so an instance can be passed anywhere a () -> Unit click handler is
 * expected.
 */
class HandOverTrigger(
    val context: Context,
    val focusManager: FocusManager,
    val scope: CoroutineScope,
    val handingOverState: androidx.compose.runtime.MutableState<Boolean>,
    val transcriptLines: androidx.compose.runtime.snapshots.SnapshotStateList<VoiceParagraph>,
    val onStart: (() -> Boolean)?,
    val onStop: () -> Unit,
    val onResult: suspend (java.io.File, Double, List<VoiceSentence>) -> Boolean,
    val statusState: androidx.compose.runtime.MutableState<VoiceTake?>,
    val audioChunks: MutableList<java.io.File>,
    val audioFile: java.io.File,
    val partialTranscripts: androidx.compose.runtime.snapshots.SnapshotStateMap<Int, String>,
    val errorState: androidx.compose.runtime.MutableState<TakePhase>,
    val levelState: androidx.compose.runtime.MutableFloatState,
    val elapsedState: androidx.compose.runtime.MutableState<Double>,
    val retryState: androidx.compose.runtime.MutableState<java.io.File?>,
    val cancelState: androidx.compose.runtime.MutableState<List<VoiceSentence>>,
    val doneState: androidx.compose.runtime.MutableState<String>
) : Function0<Unit> {
    /**
     * Null before the first start. Once a job finishes or is cancelled it no longer blocks a new
     * start.
     */
    private var handOverJob: Job? = null

    override fun invoke() {
        // The sound and the focus clearing run on every tap, even when the guard below refuses to
        // start a new hand-over.
        SemanticInterfaceSounds.play(context, InterfaceSoundCue.Check)
        focusManager.clearFocus()
        // The job check refuses a second launch while the previous coroutine is still active,
        // whatever handingOverState says at that moment.
        if (!handingOverState.value && handOverJob?.isActive != true) {
            handOverJob = scope.launch {
                // The coroutine runs in the caller's scope, so cancelling that scope also cancels
                // an unfinished hand-over.
                handOver(
                    transcriptLines,
                    onStart,
                    onStop,
                    onResult,
                    statusState,
                    audioChunks,
                    audioFile,
                    partialTranscripts,
                    errorState,
                    levelState,
                    elapsedState,
                    retryState,
                    cancelState,
                    doneState,
                    handingOverState
                )
            }
        }
    }
}
