// Stand-in for the Mapbox Maps Compose extension v11 layers (not served here): while in the
// composition, the layer and its source are in the map's style with the properties of its state;
// they leave the style with it.
package com.mapbox.maps.extension.compose.style.layers.generated

import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.SideEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import com.mapbox.bindgen.Value
import com.mapbox.maps.extension.compose.LocalMapHolder
import com.mapbox.maps.extension.compose.style.ColorValue
import com.mapbox.maps.extension.compose.style.DoubleListValue
import com.mapbox.maps.extension.compose.style.DoubleValue
import com.mapbox.maps.extension.compose.style.sources.generated.GeoJsonSourceState
import com.mapbox.maps.extension.style.layers.addLayer

/**
 * Stands in for the Compose layers used here: StyleLayer adds the source and the layer once for
 * each style and layer id, and removes the layer when it leaves the composition. After every
 * composition it writes the source's data and each non-null property of the state into the style
 * under its style-spec name.
 */
data class LineCapValue(val value: Value) {
    companion object { val ROUND = LineCapValue(Value("round")) }
}

data class LineJoinValue(val value: Value) {
    companion object { val ROUND = LineJoinValue(Value("round")) }
}

class LineLayerState {
    var lineColor: ColorValue? by mutableStateOf(null)
    var lineWidth: DoubleValue? by mutableStateOf(null)
    var lineOpacity: DoubleValue? by mutableStateOf(null)
    var lineCap: LineCapValue? by mutableStateOf(null)
    var lineJoin: LineJoinValue? by mutableStateOf(null)
    var lineEmissiveStrength: DoubleValue? by mutableStateOf(null)
    var lineDasharray: DoubleListValue? by mutableStateOf(null)

    internal fun properties(): Map<String, Value?> = mapOf(
        "line-color" to lineColor?.value, "line-width" to lineWidth?.value, "line-opacity" to lineOpacity?.value,
        "line-cap" to lineCap?.value, "line-join" to lineJoin?.value,
        "line-emissive-strength" to lineEmissiveStrength?.value, "line-dasharray" to lineDasharray?.value,
    )
}

class FillLayerState {
    var fillColor: ColorValue? by mutableStateOf(null)
    var fillOpacity: DoubleValue? by mutableStateOf(null)

    internal fun properties(): Map<String, Value?> = mapOf("fill-color" to fillColor?.value, "fill-opacity" to fillOpacity?.value)
}

@Composable
private fun StyleLayer(
    sourceState: GeoJsonSourceState,
    layerId: String,
    properties: Map<String, Value?>,
    create: () -> com.mapbox.maps.extension.style.layers.Layer,
) {
    val holder = LocalMapHolder.current ?: return
    val style = holder.style ?: return
    DisposableEffect(style, layerId) {
        sourceState.applyTo(style)
        if (!style.styleLayerExists(layerId)) style.addLayer(create())
        onDispose { style.removeStyleLayer(layerId) }
    }
    SideEffect {
        sourceState.applyTo(style)
        properties.forEach { (name, value) -> if (value != null) style.setStyleLayerProperty(layerId, name, value) }
    }
}

@Composable
fun LineLayer(sourceState: GeoJsonSourceState, layerId: String, lineLayerState: LineLayerState) =
    StyleLayer(sourceState, layerId, lineLayerState.properties()) {
        com.mapbox.maps.extension.style.layers.generated.LineLayer(layerId, sourceState.sourceId)
    }

@Composable
fun LineLayer(sourceState: GeoJsonSourceState, layerId: String, init: LineLayerState.() -> Unit) =
    LineLayer(sourceState, layerId, remember { LineLayerState() }.apply(init))

@Composable
fun FillLayer(sourceState: GeoJsonSourceState, layerId: String, fillLayerState: FillLayerState) =
    StyleLayer(sourceState, layerId, fillLayerState.properties()) {
        com.mapbox.maps.extension.style.layers.generated.FillLayer(layerId, sourceState.sourceId)
    }
