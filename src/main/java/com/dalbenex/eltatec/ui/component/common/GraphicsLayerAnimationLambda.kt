/*
 * Packs the arguments of four unrelated Compose callbacks into four untyped slots and a flag, and
 * `invoke` casts them back according to a mode that is fixed by the constructor used. Modes 0 and
 * 1 write scale, alpha, offset, rotation and blur into a `GraphicsLayerScope`, mode 2 reacts to a
 * chosen provider string, and the remaining mode registers a dispose handler. Each constructor and
 * its branch in `invoke` must agree on slot order, because the casts are unchecked and a mismatch
 * fails only at run time.
 */
package com.dalbenex.eltatec.ui.component.common

import androidx.compose.animation.AnimatedVisibilityScope
import androidx.compose.animation.core.Animatable
import androidx.compose.runtime.DisposableEffectScope
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.graphics.BlurEffect
import androidx.compose.ui.graphics.CompositingStrategy
import androidx.compose.ui.graphics.GraphicsLayerScope
import androidx.compose.ui.graphics.TileMode
import androidx.compose.ui.graphics.TransformOrigin
import androidx.compose.ui.unit.dp
import com.dalbenex.eltatec.data.model.websocket.GameCatalogDetail
import com.dalbenex.eltatec.ui.component.main.PlanetViewModel
import com.dalbenex.eltatec.ui.component.main.startExperiencePurchase

/** Graphics-layer, provider-selection and dispose callbacks, chosen by [mode]. */
internal class GraphicsLayerAnimationLambda private constructor(
    private val mode: Int,
    private val flag: Boolean,
    private val first: Any?,
    private val second: Any?,
    private val third: Any?,
    private val fourth: Any?,
) : (Any?) -> Any? {

    /**
     * Mode 1 stores the slots in the order scale, alpha, symbol animation and wiggle value.
     */
    constructor(scale: Animatable<Float, *>, alpha: Animatable<Float, *>, animation: FcSymbolAnimation?, wiggle: Animatable<Float, *>, flag: Boolean) : this(1, flag, scale, alpha, animation, wiggle)

    /**
     * The read-only state comes last in the parameter list but is stored in the first slot, and
     * the three mutable states fill slots two to four; the dispose branch reads them in that same
     * order.
     */
    constructor(second: MutableState<Any?>, flag: Boolean, third: MutableState<Any?>, fourth: MutableState<Any?>, first: State<Any?>) : this(3, flag, first, second, third, fourth)

    /**
     * Mode 0 stores the scale, alpha and blur states, then the visibility scope whose transition
     * chooses the compositing strategy.
     */
    constructor(scale: State<Any?>, alpha: State<Any?>, blur: State<Any?>, flag: Boolean, visibilityScope: AnimatedVisibilityScope) : this(0, flag, scale, alpha, blur, visibilityScope)

    /**
     * Mode 2 stores the action, the optional catalog detail, the view model and the pending-action
     * state, in that order.
     */
    constructor(flag: Boolean, action: () -> Unit, detail: GameCatalogDetail?, model: PlanetViewModel, pending: MutableState<Any?>) : this(2, flag, action, detail, model, pending)

    /**
     * The input must match the mode: a `GraphicsLayerScope` for modes 0 and 1, a `String` for mode
     * 2 and a `DisposableEffectScope` otherwise, or a `ClassCastException` is thrown; only the
     * dispose branch returns something other than `Unit`.
     */
    override fun invoke(input: Any?): Any? {
        when (this.mode) {
            0 -> {
                val state = this.first as State<Float>
                val state2 = this.second as State<Float>
                val state3 = this.third as State<Float>
                val animatedVisibilityScope = this.fourth as AnimatedVisibilityScope
                val activeContentAlpha = input as GraphicsLayerScope
                val scale = state.value
                val alpha = state2.value
                val blur = state3.value
                activeContentAlpha.scaleX = scale
                activeContentAlpha.scaleY = scale
                activeContentAlpha.alpha = alpha
                activeContentAlpha.transformOrigin = TransformOrigin.Center
                // Offscreen compositing is used only while the flag is set and the enter or exit
                // transition is running, so alpha and blur apply to the content as one flattened
                // layer during the animation.
                activeContentAlpha.compositingStrategy =
                    if (this.flag && animatedVisibilityScope.transition.isRunning) {
                        CompositingStrategy.Offscreen
                    } else {
                        CompositingStrategy.Auto
                    }
                // The blur value is in dp and becomes pixels at the layer's density; for example,
                // 4 at density 2.5 gives 10 px on both axes.
                val blurRadiusPx = with(activeContentAlpha) { blur.dp.toPx() }
                activeContentAlpha.renderEffect =
                    if (blur > 0.05f && alpha > 0.005f) {
                        BlurEffect(blurRadiusPx, blurRadiusPx, TileMode.Decal)
                    } else {
                        null
                    }
                return Unit
            }

            1 -> {
                val scale = this.first as Animatable<Float, *>
                val animatable2 = this.second as Animatable<Float, *>
                val animation = this.third as FcSymbolAnimation?
                val animatable3 = this.fourth as Animatable<Float, *>
                val activeContentAlpha = input as GraphicsLayerScope
                activeContentAlpha.scaleX = scale.value
                activeContentAlpha.scaleY = scale.value
                // Alpha is clamped so that an animation overshooting the range, such as 1.2, still
                // gives a valid layer alpha.
                activeContentAlpha.alpha = animatable2.value.coerceIn(0f, 1f)
                if (animation?.effect == FcSymbolEffect.Bounce) {
                    // A bounce shift grows as the scale drops below 1: at scale 0.9 and a height
                    // of 100 px, `end` is 10, and Up gives a translation of -8 px while Down gives
                    // +8 px.
                    val origin = 1f - scale.value
                    val end = activeContentAlpha.size.height * origin
                    val direction = animation.direction
                    val start = if (direction == FcSymbolDirection.Up) -0.8f else if (direction == FcSymbolDirection.Down) 0.8f else 0f
                    activeContentAlpha.translationY = end * start
                }
                // The wiggle value is treated as degrees for rotations and divided by 100 for
                // shifts, so a value of 5 moves the content by 5% of its width or height.
                if (animation?.effect == FcSymbolEffect.Wiggle) {
                    val direction = animation.direction
                    val degrees = animatable3.value
                    val dragSign: Float = degrees / 100f
                    val motion = when (direction) {
                        FcSymbolDirection.Up -> FcWiggleTransform(yFraction = dragSign)
                        FcSymbolDirection.Down -> FcWiggleTransform(yFraction = -dragSign)
                        FcSymbolDirection.Left -> FcWiggleTransform(xFraction = dragSign)
                        FcSymbolDirection.Right -> FcWiggleTransform(xFraction = -dragSign)
                        // Forward and Backward take opposite signs for the same flag, so flipping
                        // the flag mirrors both directions.
                        FcSymbolDirection.Forward -> FcWiggleTransform(xFraction = if (!flag) -dragSign else dragSign)
                        FcSymbolDirection.Backward -> FcWiggleTransform(xFraction = if (flag) -dragSign else dragSign)
                        FcSymbolDirection.Clockwise -> FcWiggleTransform(degrees = -degrees)
                        FcSymbolDirection.CounterClockwise, FcSymbolDirection.Default -> FcWiggleTransform(degrees = degrees)
                    }
                    activeContentAlpha.translationX = activeContentAlpha.size.width * motion.xFraction
                    activeContentAlpha.translationY = activeContentAlpha.size.height * motion.yFraction
                    activeContentAlpha.rotationZ = motion.degrees
                }
                return Unit
            }

            2 -> {
                val function = this.first as () -> Unit
                val buildImageBgColors = this.second as GameCatalogDetail?
                val conf = this.third as PlanetViewModel
                val pendingActionId = this.fourth as MutableState<Any?>
                val provider = input as String
                // When the flag is set, the action runs instead of a purchase; otherwise a
                // purchase starts only if a detail exists, and the pending action is cleared in
                // both cases before anything else happens.
                if (this.flag) {
                    function()
                    pendingActionId.value = null
                } else if (buildImageBgColors != null) {
                    pendingActionId.value = null
                    conf.startExperiencePurchase(buildImageBgColors, provider, this.flag)
                }
                return Unit
            }

            else -> {
                val state2 = this.second as MutableState<Any?>
                val state3 = this.third as MutableState<Any?>
                val state4 = this.fourth as MutableState<Any?>
                val state5 = this.first as State<Any?>
                val disposableEffectScope = input as DisposableEffectScope
                // The returned dispose result copies the source state only when the flag is set,
                // and it always clears the other two states when the effect leaves composition.
                return disposableEffectScope.onDispose {
                    if (flag) {
                        state2.value = state5.value
                    }
                    state3.value = null
                    state4.value = null
                }
            }
        }
    }
}
