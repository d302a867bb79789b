package com.dalbenex.eltatec.ui.component.main.screen

import androidx.compose.runtime.DisposableEffectResult
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner
import com.dalbenex.eltatec.location.AppLocationManager
import com.dalbenex.eltatec.location.LocationConsumer
import kotlin.jvm.internal.Ref

/**
 * Ensures the lifecycle observer is removed and, if tracking was started, the
 * [LocationConsumer.PlanetMap] is released when the DisposableEffect leaves composition.
 */
class LocationTrackingDisposable(
    private val lifecycleOwner: LifecycleOwner,
    private val observer: LifecycleEventObserver,
    private val startedTracking: Ref.BooleanRef,
    private val locationManager: AppLocationManager
) : DisposableEffectResult {
    override fun dispose() {
        lifecycleOwner.lifecycle.removeObserver(observer)
        // Releases only if tracking was started, so a consumer never acquired is not released.
        if (startedTracking.element) {
            locationManager.release(LocationConsumer.PlanetMap)
            // Clearing the flag makes a repeated dispose a no-op instead of a second release.
            startedTracking.element = false
        }
    }
}
