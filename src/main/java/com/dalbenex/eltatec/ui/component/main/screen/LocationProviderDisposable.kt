package com.dalbenex.eltatec.ui.component.main.screen

import androidx.compose.runtime.DisposableEffectResult
import com.dalbenex.eltatec.location.UnifiedMapLocationProvider

/**
 * DisposableEffect result that cleans up [provider] when the composition is left.
 * Marks it disposed and not running, clears last location and consumers, and resets
 * source state.
 */
class LocationProviderDisposable(
    private val provider: UnifiedMapLocationProvider
) : DisposableEffectResult {
    override fun dispose() {
        provider.isDisposed = true
        provider.isRunning = false
        provider.lastLocation = null
        provider.consumers.clear()
        // Called last, so the source state reflects the disposed, stopped and consumer-less
        // provider.
        provider.updateSourceState()
    }
}
