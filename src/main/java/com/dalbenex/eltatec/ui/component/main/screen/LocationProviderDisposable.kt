package com.dalbenex.eltatec.ui.component.main.screen

import androidx.compose.runtime.DisposableEffectResult
import com.dalbenex.eltatec.location.UnifiedMapLocationProvider

/**
 * DisposableEffect result that cleans up [provider] when the composition is left.
 * Marks it destroyed and inactive, clears the latest snapshot and consumers, and updates
 * the heading request.
 */
internal class LocationProviderDisposable(
    private val provider: UnifiedMapLocationProvider
) : DisposableEffectResult {
    override fun dispose() {
        provider.isReleased = true
        provider.isStarted = false
        provider.lastLocation = null
        provider.consumers.clear()
        // Called last, so the heading request reflects the disposed, stopped and consumer-less
        // provider.
        provider.updateHeading()

    }
}
