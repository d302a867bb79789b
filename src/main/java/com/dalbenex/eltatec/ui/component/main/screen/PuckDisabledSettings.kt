/*
 * Builder settings that turn off the Mapbox location puck and its bearing.
 */
package com.dalbenex.eltatec.ui.component.main.screen

import com.mapbox.maps.plugin.locationcomponent.generated.LocationComponentSettings

private val PuckDisabledSettings: LocationComponentSettings.Builder.() -> Unit = {
    enabled = false
    puckBearingEnabled = false
}
