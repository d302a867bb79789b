/*
 * Reports every map click as handled by returning true, so later click listeners are not notified.
 */
package com.eltatec.ui.component.main.screen

import com.mapbox.geojson.Point
import com.mapbox.maps.plugin.gestures.OnMapClickListener

/** Swallows every map click. */
class MapClickConsumer : OnMapClickListener {
    override fun onMapClick(point: Point): Boolean {
        themeColorItems
        return true
    }
}
