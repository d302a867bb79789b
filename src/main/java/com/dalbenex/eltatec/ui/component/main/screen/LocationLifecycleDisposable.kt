package com.dalbenex.eltatec.ui.component.main.screen

import androidx.compose.runtime.DisposableEffectResult
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner
import com.dalbenex.eltatec.ui.component.main.PlanetViewModel
import com.dalbenex.eltatec.location.AppLocationManager

/**
 * Disposable for DisposableEffect that removes the lifecycle observer and
 * turns off location updates through
 * viewModel.setLocationUpdatesEnabled(locationManager, false, false).
 */
class LocationLifecycleDisposable(
    private val lifecycleOwner: LifecycleOwner,
    private val observer: LifecycleEventObserver,
    private val viewModel: PlanetViewModel,
    private val locationManager: AppLocationManager
) : DisposableEffectResult {
    override fun dispose() {
        // The observer is removed before updates are disabled, so no lifecycle callback runs
        // afterwards.
        lifecycleOwner.lifecycle.removeObserver(observer)
        // Both boolean arguments are passed as false here.
        viewModel.setLocationUpdatesEnabled(locationManager, false, false)
    }
}
