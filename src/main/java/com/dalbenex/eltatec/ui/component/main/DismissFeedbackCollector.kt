/*
 * Tracks the sheet's visibility transitions as a flow collector. It plays the close cue only on a
 * visible-to-hidden change, and it uses up a one-shot flag that silences the cue when feedback was
 * already given.
 */
package com.dalbenex.eltatec.ui.component.main

import android.content.Context

import androidx.compose.runtime.MutableState

import com.dalbenex.eltatec.ui.component.theme.InterfaceSoundCue
import com.dalbenex.eltatec.ui.component.theme.SemanticInterfaceSounds

import kotlin.jvm.internal.Ref

import kotlinx.coroutines.flow.FlowCollector

internal class DismissFeedbackCollector(
    private val wasVisible: Ref.BooleanRef,
    private val context: Context,
    private val frontLayerDismissHasFeedback: MutableState<Boolean>
) : FlowCollector<Boolean> {

    override suspend fun emit(value: Boolean) {
        // Play the close cue when the sheet gets hidden without feedback already given
        if (wasVisible.element && !value) {
            if (!frontLayerDismissHasFeedback.value) {
                SemanticInterfaceSounds.play(context, InterfaceSoundCue.Close)
            }
            // The flag is reset on every hide, so the silencing lasts for a single dismissal only.
            frontLayerDismissHasFeedback.value = false
        }
        wasVisible.element = value
    }
}
