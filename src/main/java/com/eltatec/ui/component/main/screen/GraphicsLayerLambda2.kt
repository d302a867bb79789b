/*
 * Acts as one of many callbacks that all read the same State, chosen by caseIndex at construction.
 * Most cases copy the state's current number onto a GraphicsLayerScope as alpha, scale, rotation
 * or a fade-and-slide offset. Other cases run the state's value as a () -> Unit from a dispose
 * hook, a gesture, a map callback or a long-click action, and one case returns an IntOffset. The
 * state is read on every call, not at construction, so each frame or event sees its latest value.
 * Every cast is unchecked, so a mismatched argument or state type throws ClassCastException.
 */
package com.eltatec.ui.component.main.screen

import androidx.compose.runtime.DisposableEffectScope
import androidx.compose.runtime.State
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.CompositingStrategy
import androidx.compose.ui.graphics.GraphicsLayerScope
import androidx.compose.ui.semantics.SemanticsPropertyReceiver
import androidx.compose.ui.semantics.onLongClick
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.dp
import kotlin.math.roundToInt

// Shared callback for graphics layers, effects, semantics and gestures that all read one State;
// caseIndex selects which callback this instance stands for.
class GraphicsLayerLambda2(private val caseIndex: Int, val state: State<*>) :
    Function1<Any, Any> {
    /**
     * Cases that end in a property assignment yield Unit; only the IntOffset and long-click cases
     * produce another value.
     */
    override fun invoke(p1: Any): Any =
        when (caseIndex) {
            22 -> {
                p1 as GraphicsLayerScope
                p1.rotationZ = (state.value as Number).toFloat()
            }
            19 -> {
                p1 as GraphicsLayerScope
                p1.alpha = (state.value as Number).toFloat()
            }
            18 -> {
                p1 as GraphicsLayerScope
                p1.scaleX = (state.value as Number).toFloat()
                p1.scaleY = (state.value as Number).toFloat()
            }
            3 -> {
                p1 as GraphicsLayerScope
                p1.alpha = (state.value as Number).toFloat()
            }
            7 -> {
                p1 as GraphicsLayerScope
                p1.alpha = (state.value as Number).toFloat()
            }
            4 -> {
                p1 as DisposableEffectScope
                // The state is read when disposal happens, not when the effect starts, so the
                // callback current at that moment runs.
                p1.onDispose { (state.value as () -> Unit).invoke() }
            }
            25 -> {
                p1 as GraphicsLayerScope
                p1.alpha = (state.value as Number).toFloat()
            }
            16 -> {
                // The offset is ignored; only the event matters.
                p1 as Offset
                (state.value as () -> Unit).invoke()
            }
            6 -> {
                p1 as GraphicsLayerScope
                p1.scaleX = (state.value as Number).toFloat()
                p1.scaleY = (state.value as Number).toFloat()
            }
            20 -> {
                p1 as GraphicsLayerScope
                p1.alpha = (state.value as Number).toFloat()
            }
            11 -> {
                p1 as GraphicsLayerScope
                p1.alpha = (state.value as Number).toFloat()
            }
            28 -> {
                p1 as GraphicsLayerScope
                p1.alpha = (state.value as Number).toFloat()
            }
            12 -> {
                p1 as GraphicsLayerScope
                p1.alpha = (state.value as Number).toFloat()
            }
            17 -> {
                p1 as Offset
                (state.value as () -> Unit).invoke()
            }
            27 -> {
                p1 as GraphicsLayerScope
                p1.alpha = (state.value as Number).toFloat()
            }
            9 -> {
                p1 as GraphicsLayerScope
                p1.alpha = (state.value as Number).toFloat()
            }
            10 -> {
                p1 as GraphicsLayerScope
                p1.alpha = (state.value as Number).toFloat()
            }
            14 -> {
                p1 as GraphicsLayerScope
                // Maps progress 0..1 onto alpha 0.4..1, so the element never fully disappears: 0
                // gives 0.4, 0.5 gives 0.7, 1 gives 1.0.
                p1.alpha = 0.4f + (state.value as Number).toFloat() * 0.6f
            }
            13 -> {
                p1 as Map<*, *>
                (state.value as () -> Unit).invoke()
            }
            8 -> {
                p1 as SemanticsPropertyReceiver
                // The action returns true to report the long click as handled.
                p1.onLongClick(
                    action = {
                        (state.value as () -> Unit).invoke()
                        true
                    }
                )
            }
            21 -> {
                p1 as Offset
                (state.value as () -> Unit).invoke()
            }
            24 -> {
                p1 as GraphicsLayerScope
                p1.rotationZ = (state.value as Number).toFloat()
            }
            23 -> {
                p1 as GraphicsLayerScope
                p1.alpha = (state.value as Number).toFloat()
            }
            1 -> {
                p1 as GraphicsLayerScope
                // Quarter scale of the state value, for example 2 gives 0.5 on both axes.
                p1.scaleX = ((state.value as Number).toFloat() / 4f)
                p1.scaleY = ((state.value as Number).toFloat() / 4f)
            }
            26 -> {
                p1 as GraphicsLayerScope
                p1.alpha = (state.value as Number).toFloat()
            }
            2 -> {
                p1 as GraphicsLayerScope
                // Caps alpha at 70 percent of the state value, for example 1 gives 0.7.
                p1.alpha = (state.value as Number).toFloat() * 0.7f
            }
            5 -> {
                p1 as Density
                // The Density argument is unused; the value is rounded to whole pixels, for
                // example 12.6 gives an x offset of 13 and y stays 0; roundToInt throws on NaN.
                IntOffset((state.value as Number).toFloat().roundToInt(), 0)
            }
            15 -> {
                val progress = (state.value as Number).toFloat()
                p1 as GraphicsLayerScope
                p1.alpha = progress
                with(p1) {
                    // toPx needs the Density receiver, which GraphicsLayerScope provides. At
                    // density 2 and progress 0.5, the shift is 16 * 0.5 = 8 px, shrinking to 0 as
                    // progress reaches 1.
                    val sweepPx = 8.dp.toPx() * (1f - progress)
                    p1.translationX = sweepPx
                }
            }
            0 -> {
                p1 as GraphicsLayerScope
                p1.alpha = (state.value as Number).toFloat()
                // ModulateAlpha applies alpha to each draw call instead of an offscreen buffer, so
                // overlapping content inside the layer is not composited first.
                p1.compositingStrategy = CompositingStrategy.ModulateAlpha
            }
            else -> {
                val alphaVal = (state.value as Number).toFloat()
                p1 as GraphicsLayerScope
                p1.alpha = alphaVal
                with(p1) {
                    // Fades in while sliding up: at alpha 0 the element sits a full 8 dp lower, at
                    // alpha 1 it is in place.
                    p1.translationY = 8.dp.toPx() * (1f - alphaVal)
                }
            }
        }
}
