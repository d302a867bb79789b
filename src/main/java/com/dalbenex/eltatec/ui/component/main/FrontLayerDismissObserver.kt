/*
 * Watches the front-layer sheet's visibility through a snapshot flow and passes each value to
 * DismissFeedbackCollector. The collector shares a mutable previous-visibility box and the
 * caller's feedback flag.
 */
package com.dalbenex.eltatec.ui.component.main

import android.content.Context

import androidx.compose.material.ExperimentalMaterialApi
import androidx.compose.material.ModalBottomSheetState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshotFlow

import kotlin.jvm.internal.Ref

@OptIn(ExperimentalMaterialApi::class)
internal class FrontLayerDismissObserver(
    private val stateFrontLayer: ModalBottomSheetState,
    private val context: Context,
    private val frontLayerDismissHasFeedback: MutableState<Boolean>
) {

    suspend fun observe() {
        // The box is seeded with the current visibility, so the flow's first emission, which
        // repeats it, is not read as a hide.
        val wasVisible = Ref.BooleanRef().apply {
            element = stateFrontLayer.isVisible
        }
        // This collect suspends until the calling coroutine is cancelled.
        snapshotFlow { stateFrontLayer.isVisible }
            .collect(
                DismissFeedbackCollector(
                    wasVisible = wasVisible,
                    context = context,
                    frontLayerDismissHasFeedback = frontLayerDismissHasFeedback
                )
            )
    }
}
