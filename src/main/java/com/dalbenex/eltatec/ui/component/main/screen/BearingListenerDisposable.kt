package com.dalbenex.eltatec.ui.component.main.screen

import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.MutableState
import com.mapbox.maps.MapView
import com.mapbox.maps.plugin.locationcomponent.OnIndicatorBearingChangedListener
import com.mapbox.maps.plugin.locationcomponent.location

/**
 * Updates the location component settings, removes the bearing-change listener and clears
 * the map view reference. Only clears the map ref if it still points to the same map.
 */
class BearingListenerDisposable(
    private val mapView: MapView,
    private val listener: OnIndicatorBearingChangedListener,
    private val ref: MutableState<MapView?>
) : DisposableEffectResult {
    override fun dispose() {
        // The location component is disabled before its bearing listener is removed.
        mapView.location.updateSettings { enabled = false }
        mapView.location.removeOnIndicatorBearingChangedListener(listener)
        // Compares by identity. A newer map view may already be stored, and it must not be
        // cleared.
        if (ref.value === mapView) ref.value = null
    }
}
