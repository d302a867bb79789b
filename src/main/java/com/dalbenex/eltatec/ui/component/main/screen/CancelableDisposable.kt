package com.dalbenex.eltatec.ui.component.main.screen

import androidx.compose.runtime.DisposableEffectResult
import com.mapbox.common.Cancelable

/** Cancels [cancelable], if any, when the DisposableEffect leaves composition. */
class CancelableDisposable(private val cancelable: Cancelable?) : DisposableEffectResult {
    override fun dispose() {
        // A null cancelable makes this a no-op.
        cancelable?.cancel()
    }
}
