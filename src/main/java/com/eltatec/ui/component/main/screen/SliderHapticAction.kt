package com.eltatec.ui.component.main.screen

import android.content.Context
import androidx.compose.runtime.MutableState
import com.dalbenex.eltatec.ui.component.theme.InterfaceSoundCue
import com.dalbenex.eltatec.ui.component.theme.SemanticInterfaceSounds

/** Plays the tick cue while the knob is being dragged. */
internal suspend fun MutableState<Boolean>.playDragHaptic(context: Context) {
    // Silent while the flag is false, so calls after release or reset play nothing.
    if (value) SemanticInterfaceSounds.play(context, InterfaceSoundCue.Tick)
}
