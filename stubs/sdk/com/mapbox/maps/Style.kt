// Stand-in for the Mapbox Maps SDK v11 (not served here): a style keeps the sources, layers,
// models, layer properties and import settings it is given. Nothing is drawn.
package com.mapbox.maps

import com.mapbox.bindgen.Expected
import com.mapbox.bindgen.None
import com.mapbox.bindgen.Value
import com.mapbox.maps.extension.style.layers.Layer
import com.mapbox.maps.extension.style.sources.Source

/** The contents of one loaded style. */
class StyleContents(val uri: String?, val json: String?) {
    /**
     * The style JSON is kept as text and never parsed, so its own sources and layers are not in
     * these lists, unlike the SDK.
     */
    val sources = LinkedHashMap<String, Source>()
    /** Bottom to top. */
    val layers = ArrayList<Layer>()
    val models = LinkedHashMap<String, String>()
    val importConfig = HashMap<String, HashMap<String, Value>>()
}

open class MapboxStyleManager internal constructor() {
    @PublishedApi
    internal open val contents: StyleContents? = null

    private fun loaded(): StyleContents = contents ?: error("style is not loaded")

    fun styleLayerExists(layerId: String): Boolean = contents?.layers?.any { it.layerId == layerId } == true

    fun styleSourceExists(sourceId: String): Boolean = contents?.sources?.containsKey(sourceId) == true

    fun removeStyleLayer(layerId: String): Expected<String, None> {
        val removed = contents?.layers?.removeAll { it.layerId == layerId } == true
        return if (removed) Expected.ofValue(None.getInstance()) else Expected.ofError("layer $layerId not found")
    }

    fun addStyleModel(modelId: String, modelUri: String): Expected<String, None> {
        val style = contents ?: return Expected.ofError("style is not loaded")
        style.models[modelId] = modelUri
        return Expected.ofValue(None.getInstance())
    }

    /**
     * Any property name and value is stored, while the SDK rejects unknown properties and invalid
     * values with an error.
     */
    fun setStyleLayerProperty(layerId: String, property: String, value: Value): Expected<String, None> {
        val layer = contents?.layers?.firstOrNull { it.layerId == layerId }
            ?: return Expected.ofError("layer $layerId not found")
        layer.properties[property] = value
        return Expected.ofValue(None.getInstance())
    }

    fun setStyleImportConfigProperty(importId: String, config: String, value: Value): Expected<String, None> {
        val style = contents ?: return Expected.ofError("style is not loaded")
        style.importConfig.getOrPut(importId) { HashMap() }[config] = value
        return Expected.ofValue(None.getInstance())
    }

    @PublishedApi
    internal fun addLayerAt(layer: Layer, above: String?, below: String?) {
        val layers = loaded().layers
        check(layers.none { it.layerId == layer.layerId }) { "layer ${layer.layerId} already exists" }
        val index = when {
            above != null -> layers.indexOfFirst { it.layerId == above }.let { if (it < 0) layers.size else it + 1 }
            below != null -> layers.indexOfFirst { it.layerId == below }.let { if (it < 0) layers.size else it }
            else -> layers.size
        }
        layers.add(index, layer)
    }

    @PublishedApi
    internal fun addSourceOf(source: Source) {
        val sources = loaded().sources
        check(source.sourceId !in sources) { "source ${source.sourceId} already exists" }
        sources[source.sourceId] = source
    }
}

class Style internal constructor(override val contents: StyleContents) : MapboxStyleManager() {
    fun interface OnStyleLoaded {
        fun onStyleLoaded(style: Style)
    }

    companion object {
        const val STANDARD = "mapbox://styles/mapbox/standard"
    }
}
