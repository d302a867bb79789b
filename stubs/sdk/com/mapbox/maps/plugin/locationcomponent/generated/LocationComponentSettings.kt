// Stand-in for the Mapbox Maps SDK v11 location component (not served here): whether the puck
// shows, what it looks like and where its bearing comes from.
package com.mapbox.maps.plugin.locationcomponent.generated

import com.mapbox.maps.plugin.LocationPuck
import com.mapbox.maps.plugin.PuckBearing

class LocationComponentSettings private constructor(
    val enabled: Boolean,
    val locationPuck: LocationPuck?,
    val puckBearing: PuckBearing,
    val puckBearingEnabled: Boolean,
) {
    fun toBuilder(): Builder = Builder().setEnabled(enabled).setLocationPuck(locationPuck)
        .setPuckBearing(puckBearing).setPuckBearingEnabled(puckBearingEnabled)

    class Builder {
        var enabled = false
            @JvmSynthetic set
        var locationPuck: LocationPuck? = null
            @JvmSynthetic set
        var puckBearing = PuckBearing.HEADING
            @JvmSynthetic set
        var puckBearingEnabled = false
            @JvmSynthetic set

        fun setEnabled(value: Boolean) = apply { enabled = value }
        fun setLocationPuck(value: LocationPuck?) = apply { locationPuck = value }
        fun setPuckBearing(value: PuckBearing) = apply { puckBearing = value }
        fun setPuckBearingEnabled(value: Boolean) = apply { puckBearingEnabled = value }

        fun build() = LocationComponentSettings(enabled, locationPuck, puckBearing, puckBearingEnabled)
    }
}
