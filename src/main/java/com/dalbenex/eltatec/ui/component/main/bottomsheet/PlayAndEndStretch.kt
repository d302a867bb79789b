/*
 * Plays the toggle-off interface sound and then calls endStretch, passing on all the paragraph,
 * take, level and recording state.
 */
package com.dalbenex.eltatec.ui.component.main.bottomsheet

import android.content.Context
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.runtime.snapshots.SnapshotStateMap
import com.dalbenex.eltatec.ui.component.common.voice.VoiceParagraph
import com.dalbenex.eltatec.ui.component.common.voice.VoiceSentence
import com.dalbenex.eltatec.ui.component.common.voice.VoiceTake
import com.dalbenex.eltatec.ui.component.theme.InterfaceSoundCue
import com.dalbenex.eltatec.ui.component.theme.SemanticInterfaceSounds
import java.io.File

/**
 * Suspending and module-internal, so it runs inside a coroutine. Context is needed only for the
 * sound cue.
 */
internal suspend fun playAndEndStretch(
    context: Context,
    paragraphs: SnapshotStateList<VoiceParagraph>,
    stretches: MutableList<File>,
    directory: File,
    liveEdits: SnapshotStateMap<Int, String>,
    take: MutableState<VoiceTake?>,
    phase: MutableState<TakePhase>,
    level: MutableFloatState,
    recorded: MutableState<Double>,
    joined: MutableState<File?>,
    live: MutableState<List<VoiceSentence>>,
    unsettled: MutableState<String>,
) {
    // The cue is issued before the suspending endStretch call, so it does not wait on that work.
    SemanticInterfaceSounds.play(context, InterfaceSoundCue.ToggleOff)
    // Arguments are passed in their parameter order. Only context is not passed on.
    endStretch(
        paragraphs,
        stretches,
        directory,
        liveEdits,
        take,
        phase,
        level,
        recorded,
        joined,
        live,
        unsettled
    )
}
