package com.dalbenex.eltatec.ui.component.main.screen

import androidx.compose.runtime.DisposableEffectResult
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner
import com.dalbenex.eltatec.ui.component.main.PlanetViewModel

/**
 * Ensures lifecycle observer is removed, map-in-sight flag is cleared, and spotlight
 * welcome anchor is reconciled when the DisposableEffect leaves composition.
 */
class LifecycleSpotlightDisposable(
    private val lifecycleOwner: LifecycleOwner,
    private val observer: LifecycleEventObserver,
    private val viewModel: PlanetViewModel
) : DisposableEffectResult {
    override fun dispose() {
        // The observer is removed first, so no lifecycle callback runs after this teardown begins.
        lifecycleOwner.lifecycle.removeObserver(observer)
        viewModel.setSpotlightMapInSight(false)
        val spotlight = viewModel.spotlight
        // The anchor is cleared before reconciling, so the tooltip is reconciled with no anchor.
        spotlight.welcomeAnchor = null
        spotlight.reconcileWelcomeTooltip()
    }
}
