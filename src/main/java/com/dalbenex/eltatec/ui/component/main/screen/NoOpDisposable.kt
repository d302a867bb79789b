package com.dalbenex.eltatec.ui.component.main.screen

import androidx.compose.runtime.DisposableEffectResult

/**
 * A no-op [DisposableEffectResult] for the branch that has nothing to clean up.
 */
class NoOpDisposable : DisposableEffectResult {
    /**
     * Deliberately empty, so calling dispose has no effect.
     */
    override fun dispose() = Unit
}
