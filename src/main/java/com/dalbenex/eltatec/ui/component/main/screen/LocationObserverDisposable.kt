/*
 * Bundles a lifecycle observer and a location provider so that one DisposableEffect tears both
 * down together.
 */
package com.dalbenex.eltatec.ui.component.main.screen

import androidx.compose.runtime.DisposableEffectResult
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner
import com.dalbenex.eltatec.location.UnifiedMapLocationProvider

/** Removes the lifecycle observer and deactivates [provider]. */
internal class LocationObserverDisposable(
    private val lifecycleOwner: LifecycleOwner,
    private val observer: LifecycleEventObserver,
    private val provider: UnifiedMapLocationProvider
) : DisposableEffectResult {

    override fun dispose() {
        // The observer is removed first, so no lifecycle event reaches it after the provider has
        // been deactivated.
        lifecycleOwner.lifecycle.removeObserver(observer)
        provider.setActive(false)
    }
}
