// Stand-in for the Mapbox Maps SDK v11 style layers (not served here): a layer keeps its id,
// source and the properties set on it; the style keeps its layers in order.
package com.mapbox.maps.extension.style.layers

import com.mapbox.maps.CustomLayerHost
import com.mapbox.maps.MapboxStyleManager
import com.mapbox.maps.extension.style.layers.properties.PropertyValue

abstract class Layer(val layerId: String) {
    /** Property name (as in the style spec) to the value set. */
    val properties = LinkedHashMap<String, Any?>()

    fun setProperty(property: PropertyValue<*>) {
        properties[property.propertyName] = property.value
    }

    protected fun <T : Layer> set(name: String, value: Any?): T {
        properties[name] = value
        @Suppress("UNCHECKED_CAST")
        return this as T
    }
}

class CustomLayer(layerId: String, val host: CustomLayerHost) : Layer(layerId) {
    fun slot(slot: String): CustomLayer = set("slot", slot)
    fun minZoom(minZoom: Double): CustomLayer = set("minzoom", minZoom)
}

fun MapboxStyleManager.addLayer(layer: Layer) = addLayerAt(layer, null, null)

fun MapboxStyleManager.addLayerAbove(layer: Layer, above: String?) = addLayerAt(layer, above, null)

fun MapboxStyleManager.addLayerBelow(layer: Layer, below: String?) = addLayerAt(layer, null, below)

inline fun <reified T : Layer> MapboxStyleManager.getLayerAs(layerId: String): T? =
    contents?.layers?.firstOrNull { it.layerId == layerId } as? T
