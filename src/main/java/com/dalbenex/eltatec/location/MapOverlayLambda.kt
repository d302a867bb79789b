/*
 * One function class serving several Compose and map callbacks, chosen by kind. generation is an
 * integer whose meaning depends on kind: a heading generation, an index, a pixel gap or a page
 * position. Kind 0 forwards headings from UnifiedMapLocationProvider to its consumers, 1 builds a
 * TextureView, 3 places children and 5 records a width. Kind 2, kind 4 and the default set
 * graphics-layer properties.
 */
package com.dalbenex.eltatec.location

import android.content.Context
import android.view.TextureView
import androidx.compose.animation.core.Animatable
import androidx.compose.runtime.MutableFloatState
import androidx.compose.ui.graphics.GraphicsLayerScope
import androidx.compose.ui.layout.LayoutCoordinates
import androidx.compose.ui.layout.Placeable
import androidx.compose.ui.unit.dp
import com.dalbenex.eltatec.utils.PhotoGroupIndicatorWindow

class MapOverlayLambda private constructor(
    private val kind: Int,
    private val generation: Int,
    private val payload: Any?,
) : (Any?) -> Any? {

    /**
     * Both secondary constructors only reorder arguments; UnifiedMapLocationProvider uses the
     * payload-first one with kind 0.
     */
    constructor(generation: Int, payload: Any?, kind: Int) : this(kind, generation, payload)

    constructor(payload: Any?, generation: Int, kind: Int) : this(kind, generation, payload)

    @Suppress("UNCHECKED_CAST")
    override fun invoke(p1: Any?): Any? = when (kind) {
        5 -> {
            val widthPx = (p1 as LayoutCoordinates).size.width.toFloat()
            // Stores only the first positive width and only when generation is 0; once the state
            // is non-zero it is never overwritten.
            if (generation == 0 && widthPx > 0f && (payload as MutableFloatState).floatValue == 0f) {
                payload.floatValue = widthPx
            }
            Unit
        }
        1 -> {
            (payload as (Int, Context) -> TextureView)(generation, p1 as Context)
        }
        2 -> (payload as Animatable<Float, *>).let { animatable ->
            with(p1 as GraphicsLayerScope) {
                // For generation 2 at full progress the layer moves 36 dp right and 80 dp up and
                // rotates 24°. As the value goes from 0 to 1, scale runs from 0.7 to 1.3 and alpha
                // from 1 to 0.
                val indexInWindow = (generation - 1).toFloat()
                val pageDx = 36.dp.toPx() * indexInWindow
                val pageDy = -(56 + generation * 12).dp.toPx()
                translationX = animatable.value * pageDx
                translationY = animatable.value * pageDy
                rotationZ = animatable.value * (indexInWindow * 24f)
                scaleX = 1f - 0.3f + (0.6f * animatable.value)
                scaleY = 1f - 0.3f + (0.6f * animatable.value)
                alpha = (1f - animatable.value).coerceIn(0f, 1f)
            }
        }
        3 -> {
            @Suppress("UNCHECKED_CAST")
            val placeables = payload as ArrayList<Placeable>
            val gap = generation
            with(p1 as Placeable.PlacementScope) {
                // The first two children share the origin, and the third sits below the second,
                // gap pixels down; the list needs at least three entries.
                placeables[0].place(0, 0)
                placeables[1].place(0, 0)
                placeables[2].place(0, placeables[1].height + gap)
            }
        }
        4 -> {
            @Suppress("UNCHECKED_CAST")
            val values = payload as List<Float>
            val index = generation
            val r = values[index]

            with(p1 as GraphicsLayerScope) {
                // Negative values collapse the layer to zero scale and zero alpha; values above 1
                // enlarge it while alpha stays at 1.
                alpha = r.coerceIn(0f, 1f)
                scaleX = r.coerceAtLeast(0f)
                scaleY = scaleX
            }
        }
        0 -> {
            (payload as UnifiedMapLocationProvider).run {
                val headingDegrees = p1 as Double
                // Drops headings once the provider is destroyed, inactive or restarted, and drops
                // NaN or infinite readings, so consumers only get finite bearings.
                if (
                    !isReleased &&
                    isStarted &&
                    headingReady &&
                    generation == headingGeneration &&
                    !headingDegrees.isInfinite() &&
                    !headingDegrees.isNaN()
                ) {
                    consumers.toList().forEach { consumer ->
                        consumer.onBearingUpdated(*doubleArrayOf(headingDegrees))
                    }
                }
            }
            Unit
        }
        else -> {
            val indicatorWindow = payload as PhotoGroupIndicatorWindow
            val position = generation
            val range = indicatorWindow.visibleRange
            with(p1 as GraphicsLayerScope) {
                // Edge dots shrink only when more pages lie beyond them. With visibleRange 2..6 of
                // 10 pages, both 2 and 6 are halved; with 0..4, only 4 is.
                if ((position == range.first && range.first > 0) || (position == range.last && range.last < indicatorWindow.pageCount - 1)) {
                    scaleX = 0.5f
                    scaleY = 0.5f
                }
            }
            Unit
        }
    }
}
