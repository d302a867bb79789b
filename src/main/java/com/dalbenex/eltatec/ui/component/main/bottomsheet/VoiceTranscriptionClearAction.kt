package com.dalbenex.eltatec.ui.component.main.bottomsheet

import android.content.Context
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.runtime.snapshots.SnapshotStateMap
import androidx.compose.ui.focus.FocusManager
import com.dalbenex.eltatec.ui.component.theme.InterfaceSoundCue
import com.dalbenex.eltatec.ui.component.theme.SemanticInterfaceSounds

/**
 * Order matters here: the Delete sound plays, focus is dropped, every transcription state is
 * reset, and then extraData runs. Because extraData runs last, it already sees the reset state.
 */
class VoiceTranscriptionClearAction(
    private val className: Context,
    private val methodName: FocusManager,
    private val extraData: () -> Unit,
    private val type: List<*>,
    private val inputType: SnapshotStateList<Any?>,
    private val numberToRevert: SnapshotStateMap<Any?, Any?>,
    private val displayedText: MutableState<Any?>,
    private val volumeLevel: MutableState<Any?>,
    private val volumeLevelChangedNotificationTimeout: MutableState<Any?>,
    private val preCorrectionText: MutableState<Any?>,
    private val logInProgress: MutableState<Any?>,
    private val enabledTime: MutableFloatState,
    private val initialDisabledTime: MutableState<Any?>
) : () -> Unit {
    override fun invoke() {
        SemanticInterfaceSounds.play(className, InterfaceSoundCue.Delete)
        methodName.clearFocus()
        resetTranscription(
            type, inputType, numberToRevert,
            displayedText, volumeLevel,
            volumeLevelChangedNotificationTimeout,
            preCorrectionText, logInProgress,
            enabledTime, initialDisabledTime
        )
        extraData()
    }
}
