package com.dalbenex.eltatec.ui.component.main

import androidx.compose.runtime.DisposableEffectResult

/**
 * Detaches the observer from the activity's lifecycle when the effect is disposed.
 */
class LocationObserverDisposable(
    private val activity: MainActivity,
    private val observer: LocationStateObserver
) : DisposableEffectResult {
    override fun dispose() {
        // Stops lifecycle callbacks from reaching the observer after disposal.
        activity.lifecycle.removeObserver(observer)
    }
}
