// Stand-in for the Mapbox Maps SDK v11 logo plugin (not served here): keeps the logo's margins.
package com.mapbox.maps.plugin.logo

import com.mapbox.maps.MapView

class LogoPlugin internal constructor() {
    var marginLeft: Float = 0f
}

val MapView.logo: LogoPlugin get() = logoPlugin
