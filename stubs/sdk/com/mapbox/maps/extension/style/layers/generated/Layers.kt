// Stand-in for the Mapbox Maps SDK v11 generated style layers (not served here): each setter keeps
// the value under its style-spec property name.
package com.mapbox.maps.extension.style.layers.generated

import com.mapbox.maps.extension.style.expressions.generated.Expression
import com.mapbox.maps.extension.style.layers.Layer
import com.mapbox.maps.extension.style.layers.properties.generated.ModelType

/**
 * Each setter stores its value in the layer's properties map under the style-spec property name
 * and returns the layer for chaining.
 */
class LineLayer(layerId: String, val sourceId: String) : Layer(layerId) {
    fun slot(slot: String): LineLayer = set("slot", slot)
    fun filter(filter: Expression): LineLayer = set("filter", filter)
    fun lineColor(lineColor: Expression): LineLayer = set("line-color", lineColor)
    fun lineColor(lineColor: String): LineLayer = set("line-color", lineColor)
    /**
     * The color int is stored as given here, whereas the SDK turns a color int into an rgba color
     * before setting it.
     */
    fun lineColor(lineColor: Int): LineLayer = set("line-color", lineColor)
    fun lineWidth(lineWidth: Expression): LineLayer = set("line-width", lineWidth)
    fun lineWidth(lineWidth: Double): LineLayer = set("line-width", lineWidth)
    fun lineOpacity(lineOpacity: Double): LineLayer = set("line-opacity", lineOpacity)
    fun lineEmissiveStrength(strength: Double): LineLayer = set("line-emissive-strength", strength)
    fun lineDasharray(lineDasharray: List<Double>): LineLayer = set("line-dasharray", lineDasharray)
}

fun lineLayer(layerId: String, sourceId: String, block: LineLayer.() -> Unit): LineLayer =
    LineLayer(layerId, sourceId).apply(block)

class FillLayer(layerId: String, val sourceId: String) : Layer(layerId) {
    fun slot(slot: String): FillLayer = set("slot", slot)
    fun fillColor(fillColor: Expression): FillLayer = set("fill-color", fillColor)
}

class FillExtrusionLayer(layerId: String, val sourceId: String) : Layer(layerId)

class SymbolLayer(layerId: String, val sourceId: String) : Layer(layerId)

class LocationIndicatorLayer(layerId: String) : Layer(layerId)

class ModelLayer(layerId: String, val sourceId: String) : Layer(layerId) {
    fun slot(slot: String): ModelLayer = set("slot", slot)
    fun modelId(modelId: Expression): ModelLayer = set("model-id", modelId)
    fun modelType(modelType: ModelType): ModelLayer = set("model-type", modelType.value)
    fun modelRotation(modelRotation: Expression): ModelLayer = set("model-rotation", modelRotation)
    fun modelScale(modelScale: Expression): ModelLayer = set("model-scale", modelScale)
    fun modelCastShadows(cast: Boolean): ModelLayer = set("model-cast-shadows", cast)
    fun modelReceiveShadows(receive: Boolean): ModelLayer = set("model-receive-shadows", receive)
}
