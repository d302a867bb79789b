/*
 * Disposable effect result whose dispose does nothing, for effects that need no cleanup.
 */
package com.dalbenex.eltatec.ui.component.main

import androidx.compose.runtime.DisposableEffectResult

internal class NoOpDisposableEffectResult : DisposableEffectResult {
    override fun dispose() = Unit
}
