/*
 * Turns a map tap into a manual location choice. The tap is first snapped to an H3 cell at the
 * current resolution, only to check that it resolves. If it does, manual selection is switched on,
 * following is switched off, and the event is logged. The tapped coordinates and the cache
 * snapshot source are then written into shared Compose state. Returning true tells the map the tap
 * was handled.
 */
package com.eltatec.ui.component.main.screen

import androidx.compose.runtime.MutableDoubleState
import androidx.compose.runtime.MutableState
import com.mapbox.geojson.Point
import com.mapbox.maps.plugin.gestures.OnMapClickListener
import com.dalbenex.eltatec.location.LocationDiagnostics
import com.dalbenex.eltatec.utils.H3Location
import com.dalbenex.eltatec.utils.LocationSnapshotSource

class PlanetMapClickListener2(
    val resolution: androidx.compose.runtime.MutableIntState,
    val manualSelectionActive: MutableState<Boolean>,
    val followActive: MutableState<Boolean>,
    val selectedLatitude: MutableDoubleState,
    val selectedLongitude: MutableDoubleState,
    val snapshotSource: MutableState<LocationSnapshotSource>,
) : OnMapClickListener {
    override fun onMapClick(point: Point): Boolean {
        // The cell is used only as a validity check. The coordinates stored below are the raw
        // tapped point, not the center of the cell.
        val cellAddress = H3Location.toCellAddress(point.latitude(), point.longitude(), resolution.intValue)
        // Taps that don't resolve to a cell are not consumed.
        if (H3Location.toGeoPoint(cellAddress) == null) return false
        manualSelectionActive.value = true
        // On this path, turning manual selection on always turns follow off, so the two flags stay
        // opposite.
        followActive.value = false
        LocationDiagnostics.log(
            scope = "picker",
            event = "manual_selection",
            message = "follow=false resolution=${resolution.intValue}",
        )
        selectedLatitude.doubleValue = point.latitude()
        selectedLongitude.doubleValue = point.longitude()
        snapshotSource.value = LocationSnapshotSource.APP_CACHE
        return true
    }
}
