package com.eltatec.ui.component.main.screen

import androidx.compose.runtime.DisposableEffectResult

/**
 * Invokes [callback] when the [DisposableEffect] is disposed, but only when [runOnDispose] is true.
 */
class DisposeCallbackResult(
    private val runOnDispose: Boolean,
    private val callback: () -> Unit
) : DisposableEffectResult {
    /**
     * The flag is fixed at construction, so when it is false, disposal does nothing.
     */
    override fun dispose() {
        if (runOnDispose) callback()
    }
}
