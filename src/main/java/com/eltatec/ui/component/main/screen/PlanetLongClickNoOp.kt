package com.eltatec.ui.component.main.screen

import com.mapbox.geojson.Point
import com.mapbox.maps.plugin.gestures.OnMapLongClickListener

/** Ignores long presses on the map without consuming them. */
class PlanetLongClickNoOp : OnMapLongClickListener {
    override fun onMapLongClick(point: Point): Boolean {
        // Returning false leaves the long press unconsumed for other listeners.
        return false
    }
}
