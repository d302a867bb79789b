/*
 * Cleanup result for a disposable effect: on dispose it removes the observer from the owner's
 * lifecycle and then releases the SquareLocationPicker consumer from the location manager.
 */
package com.dalbenex.eltatec.ui.component.main.screen

import androidx.compose.runtime.DisposableEffectResult
import androidx.lifecycle.LifecycleOwner
import com.dalbenex.eltatec.location.AppLocationManager
import com.dalbenex.eltatec.location.LocationConsumer
import com.eltatec.ui.component.main.screen.LocationLifecycleObserver2

class LocationSheetDisposable(
    private val lifecycleOwner: LifecycleOwner,
    private val observer: LocationLifecycleObserver2,
    private val locationManager: AppLocationManager,
) : DisposableEffectResult {

    override fun dispose() {
        lifecycleOwner.lifecycle.removeObserver(observer)
        locationManager.release(LocationConsumer.SquareLocationPicker)
    }
}
