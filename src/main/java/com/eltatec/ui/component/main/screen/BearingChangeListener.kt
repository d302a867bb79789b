/*
 * Forwards location-indicator bearing changes to the view model's currentRotate, skipping any that
 * differ by under one degree from the last forwarded bearing kept in the shared ref.
 */
package com.eltatec.ui.component.main.screen

import com.mapbox.maps.plugin.locationcomponent.OnIndicatorBearingChangedListener
import com.dalbenex.eltatec.ui.component.main.PlanetViewModel
import kotlin.jvm.internal.Ref
import kotlin.math.abs

@Suppress("UNCHECKED_CAST", "IMPLICIT_CAST_TO_ANY", "UNUSED_ANONYMOUS_PARAMETER")
class BearingChangeListener(
    private val lastBearing: Ref.DoubleRef,
    private val viewModel: PlanetViewModel,
) : OnIndicatorBearingChangedListener {
    override fun onIndicatorBearingChanged(bearing: Double) {
        // Shifted so that an unchanged bearing lands at 180.
        val diff = (bearing - lastBearing.element + 540.0).mod(360.0)
        // The check wraps across 0/360: a last value of 359.5 and a new 0.3 give diff 180.8, so
        // that change is skipped.
        if (abs(diff - 180.0) >= 1.0) {
            lastBearing.element = bearing
            viewModel.currentRotate = bearing
        }
    }
}
