/*
 * Keeps location tracking for the PlanetMap consumer tied to the owner's lifecycle: it acquires on
 * start or resume and releases on stop. The shared BooleanRef records whether this consumer
 * currently holds an acquisition. That flag keeps acquire and release paired and stops repeated
 * START and RESUME events from acquiring twice.
 */
package com.eltatec.ui.component.main.screen

import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner
import com.dalbenex.eltatec.location.AppLocationManager
import com.dalbenex.eltatec.location.LocationConsumer
import com.dalbenex.eltatec.location.LocationTrackingMode
import kotlin.jvm.internal.Ref

class LocationLifecycleObserver(
    private val locationManager: AppLocationManager,
    private val trackingStarted: Ref.BooleanRef,
    private val trackingMode: LocationTrackingMode
) : LifecycleEventObserver {
    override fun onStateChanged(lifecycleOwner: LifecycleOwner, event: Lifecycle.Event) {
        when (event) {
            Lifecycle.Event.ON_START -> {
                if (!trackingStarted.element) {
                    locationManager.acquire(LocationConsumer.PlanetMap, trackingMode)
                    trackingStarted.element = true
                }
            }
            // Acquires again only if the flag is still false; refreshState runs on every resume,
            // whether or not tracking was just acquired.
            Lifecycle.Event.ON_RESUME -> {
                if (!trackingStarted.element) {
                    locationManager.acquire(LocationConsumer.PlanetMap, trackingMode)
                    trackingStarted.element = true
                }
                locationManager.refreshState()
            }
            // Pause and destroy fall through to else, so tracking survives a pause and is released
            // only on stop.
            Lifecycle.Event.ON_STOP -> {
                if (trackingStarted.element) {
                    locationManager.release(LocationConsumer.PlanetMap)
                    trackingStarted.element = false
                }
            }
            else -> Unit
        }
    }
}
