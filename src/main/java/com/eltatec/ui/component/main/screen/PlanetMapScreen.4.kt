@file:JvmMultifileClass
@file:JvmName("PlanetMapScreenKt")

package com.eltatec.ui.component.main.screen

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.size
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.key
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.lifecycle.viewmodel.compose.viewModel
import com.mapbox.geojson.Feature
import com.mapbox.geojson.Point
import com.mapbox.geojson.Polygon
import com.mapbox.maps.ViewAnnotationAnchor
import com.mapbox.maps.ViewAnnotationAnchorConfig
import com.mapbox.maps.extension.compose.style.ColorValue
import com.mapbox.maps.extension.compose.style.DoubleValue
import com.mapbox.maps.extension.compose.style.layers.generated.FillLayer
import com.mapbox.maps.extension.compose.style.layers.generated.FillLayerState
import com.mapbox.maps.extension.compose.style.layers.generated.LineLayer
import com.mapbox.maps.extension.compose.style.layers.generated.LineLayerState
import com.mapbox.maps.extension.compose.style.sources.GeoJSONData
import com.mapbox.maps.extension.compose.style.sources.generated.rememberGeoJsonSourceState
import com.mapbox.maps.viewannotation.geometry
import com.mapbox.maps.viewannotation.viewAnnotationOptions
import com.dalbenex.eltatec.data.model.Square
import com.dalbenex.eltatec.ui.component.main.MainViewModel
import com.dalbenex.eltatec.ui.component.main.PlanetViewModel
import com.dalbenex.eltatec.ui.component.main.screen.characters.resolveModelUrl
import com.dalbenex.eltatec.ui.component.theme.FcTextStyle
import com.dalbenex.eltatec.ui.component.theme.textStyle
import kotlin.coroutines.cancellation.CancellationException

val MapCardWidth: Dp = 220.dp
val MapCardContentWidth: Dp = MapCardWidth

// Keeps a 141:100 width-to-height ratio
val MapCardContentHeight: Dp = MapCardContentWidth * 100f / 141f

// Keys use different prefixes so an object's shape emoji and asset emoji never share a key.
internal data class CaEmojiItem(
    val key: String,
    val point: Point,
    val emoji: String,
    val scale: Float,
)

@Composable
internal fun ExperienceEmojiAnnotations(
    frames: List<ExperienceMapPresentation.Frame>,
    readyRiveIds: Set<String>,
    viewModel: PlanetViewModel = viewModel(),
) {
    val failedModelUrls = viewModel.experienceFailedModelUrls.toSet()
    val items = buildList {
        frames.forEach { frame ->
            val obj = frame.obj
            val point = ExperienceMapSupport.toCenterPoint(obj.shape)
                ?: return@forEach
            // Shape-level emoji (type === 'circle')
            obj.shape?.takeIf { it.type.trim().lowercase() == "circle" }?.emoji?.trim()?.takeIf { it.isNotEmpty() }?.let { shapeEmoji ->
                add(CaEmojiItem("ca-obj-shape-emoji-${obj.id}", point, shapeEmoji, frame.scale.toFloat()))
            }
            // Failed model URLs are excluded, so an object whose model failed to load falls back
            // to its emoji.
            val hasRenderable = resolveModelUrl(obj, failedModelUrls) != null || ExperienceMapSupport.getModel3dUrl(obj, failedModelUrls) != null
            val emoji = if (hasRenderable) null else obj.assets?.emoji?.trim()?.takeIf { it.isNotEmpty() }
            // The asset emoji is a placeholder. It is skipped once the object's Rive animation is
            // ready.
            if (emoji == null || obj.id in readyRiveIds) return@forEach
            add(CaEmojiItem("ca-obj-emoji-${obj.id}", point, emoji, frame.scale.toFloat()))
        }
    }

    items.forEach { item ->
        key(item.key) {
            ReactiveViewAnnotation(
                viewAnnotationOptions {
                    geometry(item.point)
                    // Anchoring at the bottom keeps the pin's lower edge on the point.
                    variableAnchors(listOf(ViewAnnotationAnchorConfig.Builder().anchor(ViewAnnotationAnchor.BOTTOM).build()))
                    allowOverlap(true)
                    allowOverlapWithPuck(true)
                    visible(true)
                },
            ) {
                Box(
                    modifier = Modifier.graphicsLayer {
                        scaleX = item.scale
                        scaleY = item.scale
                    },
                ) {
                    ExperienceEmojiPin(item.emoji)
                }
            }
        }
    }
}

@Composable
internal fun ExperienceEmojiPin(emoji: String) {
    MapPinBubble(Modifier.size(60.dp, 80.dp)) {
        Text(
            text = emoji,
            style = FcTextStyle.LARGE.textStyle(),
            modifier = Modifier.offset(y = (-12f * 0.8f).dp),
        )
    }
}

@Composable
fun FcCircleLayer(
    index: Int,
    radius: Double,
    center: Point,
    color: String = "FF0000",
    fillOpacity: Double = 0.5,
    outlineColor: String = "",
    outlineOpacity: Double = 0.8,
) {
    // The polygon is rebuilt only when index, radius or center change, not on every recomposition.
    val feature = remember(index, radius, center) {
        val points = ExperienceMapSupport.circleRing(center.latitude(), center.longitude(), radius)
        Feature.fromGeometry(Polygon.fromLngLats(listOf(points)), null, index.toString())
    }

    // Source and layer ids are built from index, so each circle shown at the same time needs its
    // own index or the ids collide.
    val circleSourceId = "circle-source$index"

    val source = rememberGeoJsonSourceState(key = circleSourceId, sourceId = circleSourceId) {}

    source.data = GeoJSONData(feature)

    if (color.isNotEmpty()) {
        val circleLayerId = "circle-layer$index"

        // The layer state is remembered so its properties are updated in place rather than a new
        // state being created each recomposition.
        val fillLayerState = remember {FillLayerState()}
        // The "FF" prefix forces full alpha, so color must be six hex digits (RRGGBB). For example
        // "FF0000" becomes 0xFFFF0000, opaque red. Transparency comes only from fillOpacity, and a
        // non-hex string throws NumberFormatException.
        fillLayerState.fillColor = ColorValue(Color("FF$color".toLong(16)))
        fillLayerState.fillOpacity = DoubleValue(fillOpacity)

        FillLayer(source, circleLayerId, fillLayerState)
    }
    if (outlineColor.isNotEmpty()) {
        val circleOutlineLayerId = "circle-outline-layer$index"
        val fillOutlineLayerState = remember {LineLayerState()}
        // Same rule as the fill: outlineColor must be six hex digits, given full alpha here, with
        // lineOpacity supplying transparency.
        fillOutlineLayerState.lineColor = ColorValue(Color("FF$outlineColor".toLong(16)))
        fillOutlineLayerState.lineOpacity = DoubleValue(outlineOpacity)
        fillOutlineLayerState.lineWidth = DoubleValue(1.5)

        LineLayer(source, circleOutlineLayerId, fillOutlineLayerState)
    }

}
