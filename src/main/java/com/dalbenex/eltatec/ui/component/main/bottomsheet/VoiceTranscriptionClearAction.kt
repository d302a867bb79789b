/*
 * Clears a voice transcription when invoked. It plays the Delete sound cue, drops focus through
 * the FocusManager held as methodName, and hands every list, map and state holder to
 * resetTranscription. The holders are only passed through, so what is reset is up to
 * resetTranscription.
 */
package com.dalbenex.eltatec.ui.component.main.bottomsheet

import android.content.Context
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.runtime.snapshots.SnapshotStateMap
import androidx.compose.ui.focus.FocusManager
import com.dalbenex.eltatec.ui.component.common.voice.VoiceParagraph
import com.dalbenex.eltatec.ui.component.common.voice.VoiceSentence
import com.dalbenex.eltatec.ui.component.common.voice.VoiceTake
import com.dalbenex.eltatec.ui.component.theme.InterfaceSoundCue
import com.dalbenex.eltatec.ui.component.theme.SemanticInterfaceSounds
import java.io.File

class VoiceTranscriptionClearAction(
    private val className: Context,
    private val methodName: FocusManager,
    private val extraData: () -> Unit,
    private val type: MutableList<File>,
    private val inputType: SnapshotStateList<VoiceParagraph>,
    private val numberToRevert: SnapshotStateMap<Int, String>,
    private val displayedText: MutableState<VoiceTake?>,
    private val volumeLevel: MutableState<File?>,
    private val volumeLevelChangedNotificationTimeout: MutableState<List<VoiceSentence>>,
    private val preCorrectionText: MutableState<String>,
    private val logInProgress: MutableState<Double>,
    private val enabledTime: MutableFloatState,
    private val initialDisabledTime: MutableState<TakePhase>
) : () -> Unit {
    override fun invoke() {
        // The sound plays before any focus or state change.
        SemanticInterfaceSounds.play(className, InterfaceSoundCue.Delete)
        methodName.clearFocus()
        // All ten holders are passed by position, so their order must match resetTranscription's
        // parameter order.
        resetTranscription(
            type, inputType, numberToRevert,
            displayedText, volumeLevel,
            volumeLevelChangedNotificationTimeout,
            preCorrectionText, logInProgress,
            enabledTime, initialDisabledTime
        )
        // extraData runs last, only after resetTranscription has returned.
        extraData()
    }
}
