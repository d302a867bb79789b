package com.dalbenex.eltatec.ui.component.main.screen

import androidx.compose.runtime.DisposableEffectResult

/**
 * No-op [DisposableEffectResult] for the branch that has nothing to clean up.
 */
class EmptyDisposable : DisposableEffectResult {
    /**
     * Intentionally empty: this branch has nothing to release.
     */
    override fun dispose() = Unit
}
