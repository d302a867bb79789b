/*
 * Holds one captured value and a flag for several Compose and map callbacks, with kind choosing
 * which; invoke casts the captured value and the argument to the types that branch expects.
 * Branches pick the next candidate index for SquareBandPacker, count taps, gate interaction,
 * configure map gestures and translate horizontally. Other branches act as DisposableEffect bodies
 * that register a traveling-card grabber or a page theme in shared singletons and clear them on
 * dispose. Kind 7 records a node's content into a GraphicsLayer and draws it unless a
 * traveling-card stage is active, and PreparedOrderSelector supplies the sort keys that kind 0
 * combines.
 */
package com.eltatec.ui.component.main.screen

import androidx.compose.runtime.DisposableEffectScope
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.GraphicsLayerScope
import androidx.compose.ui.graphics.drawscope.ContentDrawScope
import androidx.compose.ui.graphics.layer.GraphicsLayer
import androidx.compose.ui.graphics.layer.drawLayer
import com.mapbox.maps.plugin.gestures.generated.GesturesSettings
import com.dalbenex.eltatec.ui.component.common.TravelingCardGrabber
import com.dalbenex.eltatec.ui.component.common.TravelingCards
import com.dalbenex.eltatec.ui.component.main.PlanetViewModel
import com.dalbenex.eltatec.ui.component.main.screen.tree.PageTheme
import com.dalbenex.eltatec.ui.component.theme.SolarThemeController

class MultiStateLambda(
    val kind: Int,
    val captured: Any?,
    val flag: Boolean,
) : (Any?) -> Any? {
    /**
     * Shorthand for the layer-drawing case: kind 7 with the layer as the captured value.
     */
    constructor(layer: GraphicsLayer, flag: Boolean) : this(7, layer, flag)

    @Suppress("UNCHECKED_CAST")
    override operator fun invoke(v: Any?): Any? = when (kind) {
        0 -> {
            val counters = captured as LinkedHashMap<Int, Int>
            val candidates = v as List<SquareBandPacker.Prepared>
            // Index of the first candidate with the lowest mapped value, or the first by the combined ordering.
            val index = when {
                // getValue throws if a candidate's item.index has no counter, and both minBy and
                // minWith throw on an empty list; ties go to the lower index.
                flag -> candidates.indices.minBy { i ->
                    counters.getValue(candidates[i].item.index)
                }
                else -> {
                    // Compares indices by previous page, then y, then x; compareBy ranks null
                    // below any value, so a candidate with no previous position wins. Example:
                    // previous positions on page 1, on page 0 and none give index 2; without the
                    // third candidate, index 1 wins.
                    val cmp = compareBy<Int>(
                        PreparedOrderSelector(candidates, 0),
                        PreparedOrderSelector(candidates, 1),
                        PreparedOrderSelector(candidates, 2),
                    )
                    candidates.indices.minWith(cmp)
                }
            }
            index
        }
        1 -> {
            val tapCount = captured as MutableIntState
            val offset = v as Offset
            // Counting happens only when flag is set.
            if (flag) {
                tapCount.intValue++
            }
            Unit
        }
        2 -> {
            val canInteract = captured as MutableState<Boolean>
            val isHolding = v as Float
            // Any value other than exactly 1f, such as 0.5f, turns interaction off even with flag
            // set.
            canInteract.value = flag && isHolding == 1f
            Unit
        }
        3 -> {
            val onDismissRequest = captured as () -> Unit
            val d = v as DisposableEffectScope
            // The DisposeCallbackResult built from flag and the dismiss callback is returned as
            // the effect's result.
            DisposeCallbackResult(flag, onDismissRequest)
        }
        4 -> {
            val viewModel = captured as PlanetViewModel
            val s = v as GesturesSettings.Builder
            // Rotation and quick zoom are off in every case, and the other gestures follow flag.
            // Example: flag true, third person unlocked and no camera tilt give pitch false;
            // turning tilt on gives pitch true.
            s.rotateEnabled = false
            // Tilting stays off once third person is unlocked, unless the camera should tilt.
            s.pitchEnabled = flag && !(viewModel.isThirdPersonUnlocked && !viewModel.shouldTiltExperienceCamera)
            s.scrollEnabled = flag
            s.pinchToZoomEnabled = flag
            s.doubleTapToZoomInEnabled = flag
            s.doubleTouchToZoomOutEnabled = flag
            s.quickZoomEnabled = false
            Unit
        }
        5 -> {
            val offsetX = captured as MutableFloatState
            val scope = v as GraphicsLayerScope
            // A false flag pins translation to 0 whatever the stored offset holds.
            scope.translationX = if (flag) offsetX.floatValue else 0f
            Unit
        }
        6 -> {
            val grabber = captured as TravelingCardGrabber
            val d = v as DisposableEffectScope
            if (flag) {
                TravelingCards.grabber = grabber
            }
            // Clears only if the singleton still holds this same instance, so disposing an older
            // effect does not drop a grabber registered later; returning onDispose's result makes
            // it the effect's result.
            d.onDispose { if (TravelingCards.grabber === grabber) TravelingCards.grabber = null }
        }
        7 -> {
            val layer = captured as GraphicsLayer
            val scope = v as ContentDrawScope
            with(scope) {
                // Recording runs on every draw, before the choice below, so the layer holds
                // current content whether or not it is drawn here.
                layer.record {
                    scope.drawContent()
                }
            }
            // While a traveling-card stage is active, the layer is not drawn here.
            when {
                !flag -> scope.drawLayer(layer)
                else -> {
                    val stageScope = TravelingCards.stageScope
                    if (stageScope == null) {
                        scope.drawLayer(layer)
                    }
                }
            }
            Unit
        }
        else -> {
            val theme = captured as PageTheme
            val d = v as DisposableEffectScope
            if (flag) {
                SolarThemeController.pageTheme = theme
            }
            // The shared page theme is cleared on dispose only when this effect set it.
            d.onDispose { if (flag) SolarThemeController.pageTheme = null }
        }
    }
}

/**
 * Key [field] of the candidate at an index, by where it stood on the previous page: 0 the page, 1 its y, 2 its
 * x; a candidate that stood nowhere has none (it goes first).
 */
internal class PreparedOrderSelector(
    private val candidates: List<SquareBandPacker.Prepared>,
    private val field: Int,
) : (Int) -> Comparable<*>? {
    override fun invoke(index: Int): Comparable<*>? = candidates[index].item.previous?.let {
        when (field) {
            0 -> it.page
            1 -> it.y
            else -> it.x
        }
    }
}
