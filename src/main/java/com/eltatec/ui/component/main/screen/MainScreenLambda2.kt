/*
 * One callable that runs a different small body chosen by kind, for drawing, semantics, graphics
 * layers, crop options, map sources and gestures, animation keyframes and sort keys. Many kinds
 * only cast the argument and do nothing else. A cast fails with ClassCastException if the argument
 * does not have the type its kind expects. Most kinds return Unit; 12 and 13 return a Comparable
 * and 19 returns the DrawResult from onDrawWithContent.
 */
package com.eltatec.ui.component.main.screen

import androidx.compose.animation.core.KeyframesSpec
import androidx.compose.ui.draw.CacheDrawScope
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.BlendMode
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.CompositingStrategy
import androidx.compose.ui.graphics.GraphicsLayerScope
import androidx.compose.ui.graphics.PathEffect
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.layout.Placeable
import androidx.compose.ui.semantics.LiveRegionMode
import androidx.compose.ui.semantics.SemanticsPropertyReceiver
import androidx.compose.ui.semantics.liveRegion
import androidx.compose.ui.unit.Dp

import com.canhub.cropper.CropImageContractOptions
import com.mapbox.geojson.FeatureCollection
import com.mapbox.maps.extension.compose.MapState
import com.mapbox.maps.extension.style.sources.generated.GeoJsonSource
import com.mapbox.maps.plugin.gestures.generated.GesturesSettings
import com.dalbenex.eltatec.ui.component.theme.FcColors

// Shared lambda bodies selected by kind.
class MainScreenLambda2(val kind: Int) : (Any?) -> Any? {
    /**
     * kind must stay fixed for the object's life, since the caller's argument type has to match
     * the branch it picks.
     */
    override fun invoke(p1: Any?): Any? {
        when (kind) {
            0 -> { p1 as Long; return Unit }
            1 -> { p1 as SemanticsPropertyReceiver; return Unit }
            // Offscreen makes the layer render into its own buffer before it is composited; kinds
            // 4 and 18 do the same.
            2 -> { (p1 as GraphicsLayerScope).run { compositingStrategy = CompositingStrategy.Offscreen }; return Unit }
            3 -> { p1 as SemanticsPropertyReceiver; return Unit }
            4 -> { (p1 as GraphicsLayerScope).run { compositingStrategy = CompositingStrategy.Offscreen }; return Unit }
            5 -> { p1 as SemanticsPropertyReceiver; return Unit }
            // The stroke width equals the full height, so the dashes (8 px on, 8 px off) fill the
            // whole box along its vertical center at 15% shadow alpha.
            6 -> { (p1 as DrawScope).run { drawLine(color = FcColors.shadow.copy(alpha = 0.15f), start = Offset(0f, center.y), end = Offset(size.width, center.y), strokeWidth = size.height, pathEffect = PathEffect.dashPathEffect(floatArrayOf(8f, 8f), 0f)) }; return Unit }
            // The crop is locked to 13:16, and 416 × 512 is that ratio times 32, so the minimum
            // and requested output sizes agree with the frame. Rotation and flipping are turned
            // off.
            7 -> { (p1 as CropImageContractOptions).cropImageOptions.run { fixAspectRatio = true; aspectRatioX = 13; aspectRatioY = 16; minCropResultWidth = 416; minCropResultHeight = 512; outputRequestWidth = 416; outputRequestHeight = 512; allowRotation = false; allowFlipping = false }; return Unit }
            // Starts the source with an empty feature collection, so it can be built before any
            // data is set; kind 9 does the same.
            8 -> { (p1 as GeoJsonSource.Builder).run { featureCollection(FeatureCollection.fromFeatures(emptyList())) }; return Unit }
            9 -> { (p1 as GeoJsonSource.Builder).run { featureCollection(FeatureCollection.fromFeatures(emptyList())) }; return Unit }
            10 -> { p1 as String; return Unit }
            // A 360 ms shake: the value swings between opposite signs with a shrinking size (8, 6,
            // 3) and settles at 0.
            11 -> { @Suppress("UNCHECKED_CAST") (p1 as KeyframesSpec.KeyframesSpecConfig<Float>).run { durationMillis = 360; -8.0f at 45; 8.0f at 90; -6.0f at 150; 6.0f at 210; -3.0f at 270; 0.0f at 360 }; return Unit }
            // Kinds 12 and 13 return a pair's first or second element as a Comparable, so either
            // can serve as a sort key. A null element passes through as null.
            12 -> { return (p1 as Pair<*, *>).first as Comparable<*>? }
            13 -> { return (p1 as Pair<*, *>).second as Comparable<*>? }
            // Kind 14 turns off all seven listed gestures. Kind 15 turns off only rotate and
            // pitch, so panning and zooming still work. Kinds 20 and 21 do the same on a builder.
            14 -> { (p1 as MapState).run { gesturesSettings = GesturesSettings { rotateEnabled = false; pitchEnabled = false; scrollEnabled = false; pinchToZoomEnabled = false; doubleTapToZoomInEnabled = false; doubleTouchToZoomOutEnabled = false; quickZoomEnabled = false } }; return Unit }
            15 -> { (p1 as MapState).run { gesturesSettings = GesturesSettings { rotateEnabled = false; pitchEnabled = false } }; return Unit }
            16 -> { p1 as String; return Unit }
            17 -> { p1 as Int; return Unit }
            18 -> { (p1 as GraphicsLayerScope).run { compositingStrategy = CompositingStrategy.Offscreen }; return Unit }
            // Vignette mask. The radius is half the shorter side minus 12 dp, clamped to at least
            // 1 px so the gradient stays valid on very small boxes. For example, at 200 × 300 px
            // and density 2 it is 100 − 24 = 76. The brush is opaque out to 62% of that radius and
            // then fades; with DstIn, the content drawn first keeps only the brush's alpha, so its
            // edges fade to transparent.
            19 -> { return (p1 as CacheDrawScope).run { val radius = (size.minDimension / 2f) - Dp(12f).toPx(); val safeRadius = if (radius < 1f) 1f else radius; val brush = Brush.radialGradient(0f to Color.Black, 0.62f to Color.Black, 1f to Color.Transparent, center = Offset(size.width / 2f, size.height / 2f), radius = safeRadius); onDrawWithContent { drawContent(); drawRect(brush = brush, blendMode = BlendMode.DstIn) } } }
            20 -> { (p1 as GesturesSettings.Builder).run { rotateEnabled = false; pitchEnabled = false; scrollEnabled = false; pinchToZoomEnabled = false; doubleTapToZoomInEnabled = false; doubleTouchToZoomOutEnabled = false; quickZoomEnabled = false }; return Unit }
            21 -> { (p1 as GesturesSettings.Builder).run { rotateEnabled = false; pitchEnabled = false }; return Unit }
            22 -> { p1 as SemanticsPropertyReceiver; return Unit }
            // Polite lets accessibility services announce changes to this node without
            // interrupting current speech.
            23 -> { (p1 as SemanticsPropertyReceiver).run { liveRegion = LiveRegionMode.Polite }; return Unit }
            24 -> { p1 as SemanticsPropertyReceiver; return Unit }
            25 -> { p1 as SemanticsPropertyReceiver; return Unit }
            // Alpha 0 hides the content while it still takes part in layout.
            26 -> { (p1 as GraphicsLayerScope).run { alpha = 0f }; return Unit }
            27 -> { p1 as Long; return Unit }
            // Kind 28 only casts; any kind above 28 falls to the else branch, which expects a
            // PlacementScope and does nothing.
            28 -> { p1 as SemanticsPropertyReceiver; return Unit }
            else -> { p1 as Placeable.PlacementScope; return Unit }
        }
    }
}
