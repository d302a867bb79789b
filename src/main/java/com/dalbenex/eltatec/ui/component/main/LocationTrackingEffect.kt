/*
 * Implements the body of a Compose DisposableEffect: it registers a LocationStateObserver on the
 * activity lifecycle, hands the location manager to planetViewModel, and removes the observer when
 * the effect leaves composition.
 */
package com.dalbenex.eltatec.ui.component.main

import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.DisposableEffectScope
import androidx.lifecycle.Lifecycle
import com.dalbenex.eltatec.location.AppLocationManager

class LocationTrackingEffect(
    private val locationManager: AppLocationManager,
    private val lifecycleActivity: MainActivity,
    private val activity: MainActivity
) : (DisposableEffectScope) -> DisposableEffectResult {
    override fun invoke(scope: DisposableEffectScope): DisposableEffectResult {
        val observer = LocationStateObserver( locationManager, activity, lifecycleActivity )
        lifecycleActivity.lifecycle.addObserver( observer )
        // isInitiallyVisible is true when the lifecycle is already STARTED or RESUMED at the
        // moment the effect runs.
        activity.planetViewModel.attachLocationManager(
            locationManager = locationManager,
            isInitiallyVisible = lifecycleActivity.lifecycle.currentState.isAtLeast( Lifecycle.State.STARTED )
        )
        return scope.onDispose {
            lifecycleActivity.lifecycle.removeObserver( observer )
        }
    }
}
