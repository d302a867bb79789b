package com.dalbenex.eltatec.ui.component.common

import android.os.Build
import androidx.compose.runtime.snapshots.Snapshot
import androidx.compose.ui.graphics.drawscope.ContentDrawScope
import androidx.compose.ui.graphics.layer.drawLayer

/** Records the current content into one graphics layer before drawing it. */
internal class ProgressiveBackdropDrawLambda(
    private val state: ProgressiveBackdropState,
    private val enabled: Boolean,
) : (ContentDrawScope) -> Unit {
    override fun invoke(scope: ContentDrawScope) {
        // When disabled or below API 31, content is drawn directly, and the layer, readiness and
        // frame counter are left untouched.
        if (!enabled || Build.VERSION.SDK_INT < Build.VERSION_CODES.S) {
            scope.drawContent()
            return
        }
        val state = state
        with(scope) {
            state.layer.record { scope.drawContent() }
        }
        // Set only after recording, so readiness means the layer holds the current content.
        state.ready = true
        // Bump the frame counter without registering a read in the current snapshot observer.
        Snapshot.withoutReadObservation {
            state.frame += 1
        }
        scope.drawLayer(state.layer)
    }
}
