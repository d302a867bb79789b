// Stand-in for the Mapbox Maps SDK v11 gestures plugin (not served here): keeps the gesture
// settings it is given and the click listeners registered.
package com.mapbox.maps.plugin.gestures

import com.mapbox.geojson.Point
import com.mapbox.maps.MapView
import com.mapbox.maps.plugin.gestures.generated.GesturesSettings

/**
 * Keeps the gesture settings, and keeps click listeners in the order they were added, ignoring
 * duplicates; scrollEnabled can only be read here, unlike in the SDK's gestures plugin, where it
 * can also be set.
 */
fun interface OnMapClickListener {
    fun onMapClick(point: Point): Boolean
}

fun interface OnMapLongClickListener {
    fun onMapLongClick(point: Point): Boolean
}

class GesturesPlugin internal constructor() {
    var settings: GesturesSettings = GesturesSettings.Builder().build()
        internal set
    internal val clickListeners = LinkedHashSet<OnMapClickListener>()
    internal val longClickListeners = LinkedHashSet<OnMapLongClickListener>()

    val scrollEnabled: Boolean get() = settings.scrollEnabled

    fun updateSettings(block: GesturesSettings.Builder.() -> Unit) {
        settings = settings.toBuilder().apply(block).build()
    }

    fun addOnMapClickListener(listener: OnMapClickListener) { clickListeners.add(listener) }
    fun removeOnMapClickListener(listener: OnMapClickListener) { clickListeners.remove(listener) }
    fun addOnMapLongClickListener(listener: OnMapLongClickListener) { longClickListeners.add(listener) }
    fun removeOnMapLongClickListener(listener: OnMapLongClickListener) { longClickListeners.remove(listener) }
}

val MapView.gestures: GesturesPlugin get() = gesturesPlugin
