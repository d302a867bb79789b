package com.dalbenex.eltatec.ui.component.main

import androidx.compose.runtime.DisposableEffectResult

/**
 * Effect result for effects that need no cleanup.
 */
private class NoOpDisposableEffectResult : DisposableEffectResult {
    override fun dispose() = Unit
}
