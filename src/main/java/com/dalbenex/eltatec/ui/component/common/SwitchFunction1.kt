/*
 * One single-argument callback class whose selector picks among Compose lambdas: an
 * animated-content transition for changing numbers, focus handlers that cancel focus moves,
 * semantics and graphics-layer setup, a Rect to AnimationVector4D converter pair, and a writer
 * that copies an animation value into the shared page-seek fraction. Several branches only cast
 * the argument and return Unit, and any selector outside 0 to 20 lands on the final Long branch.
 * Each branch casts its argument, so passing the wrong type throws ClassCastException.
 */
package com.dalbenex.eltatec.ui.component.common

import androidx.compose.animation.AnimatedContentTransitionScope
import androidx.compose.animation.EnterTransition
import androidx.compose.animation.ExitTransition
import androidx.compose.animation.SizeTransform
import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector4D
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.slideInVertically
import androidx.compose.animation.slideOutVertically
import androidx.compose.animation.togetherWith
import androidx.compose.ui.focus.FocusEnterExitScope
import androidx.compose.ui.focus.FocusProperties
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.graphics.CompositingStrategy
import androidx.compose.ui.graphics.GraphicsLayerScope
import androidx.compose.ui.layout.Placeable
import androidx.compose.ui.semantics.SemanticsPropertyReceiver
import androidx.compose.ui.semantics.heading
import com.dalbenex.eltatec.data.local.BusinessCacheMapper
import com.dalbenex.eltatec.ui.component.theme.FcMotion
import kotlinx.coroutines.CoroutineScope

internal class SwitchFunction1(private val selector: Int) : Function1<Any?, Any?> {
    override fun invoke(p1: Any?): Any? {
        when (selector) {
            0 -> {
                val scope = p1 as AnimatedContentTransitionScope<AnimatedTextPartState>
                // The slide direction depends on whether the value grows or shrinks
                val direction =
                    if (scope.targetState.value >= scope.initialState.value) {
                        // Equal values count as growth: target 5 over initial 3, or 4 over 4,
                        // gives 1, while 2 under 7 gives -1.
                        1
                    } else {
                        -1
                    }
                val motion = FcMotion
                val movement = FcMotion.Movement.Small
                // Sliding uses the small-movement spring and fading the small-movement tween, the
                // same specs on both the enter and exit halves.
                val enter = slideInVertically(
                    animationSpec = motion.springSpecWithDefaults(movement),
                    initialOffsetY = BusinessCacheMapper(direction, 2) as (Int) -> Int
                ) + fadeIn(animationSpec = motion.tweenSpecWithDefaults(movement))
                val exit = slideOutVertically(
                    animationSpec = motion.springSpecWithDefaults(movement),
                    targetOffsetY = BusinessCacheMapper(direction, 1) as (Int) -> Int
                ) + fadeOut(animationSpec = motion.tweenSpecWithDefaults(movement))
                // SizeTransform with clip false lets the sliding content draw outside the
                // container's bounds while its size animates.
                return with(scope) {
                    (enter togetherWith exit) using SizeTransform(clip = false)
                }
            }

            1 -> {
                p1 as SemanticsPropertyReceiver
                return Unit
            }

            2 -> {
                p1 as SemanticsPropertyReceiver
                return Unit
            }

            3 -> {
                return p1 as Boolean
            }

            4 -> {
                p1 as SemanticsPropertyReceiver
                return Unit
            }

            5 -> {
                val properties = p1 as FocusProperties
                // Installs an onEnter handler that cancels every attempt to move focus into this
                // element.
                properties.onEnter = { cancelFocusChange() }
                return Unit
            }

            6 -> {
                return p1
            }

            7 -> {
                val scope = p1 as FocusEnterExitScope
                // Cancels the pending focus move described by the scope.
                scope.cancelFocusChange()
                return Unit
            }

            8 -> {
                p1 as Placeable.PlacementScope
                return Unit
            }

            9 -> {
                p1 as AnimatedContentTransitionScope<*>
                // Returns an instant swap with no enter or exit animation.
                return EnterTransition.None togetherWith ExitTransition.None
            }

            10 -> {
                p1 as Long
                return Unit
            }

            11 -> {
                p1 as Long
                return Unit
            }

            12 -> {
                val scope = p1 as GraphicsLayerScope
                // Offscreen compositing renders the layer into a separate buffer before drawing
                // it, so effects such as blend modes act on the layer's own content.
                scope.compositingStrategy = CompositingStrategy.Offscreen
                return Unit
            }

            13 -> {
                p1 as SemanticsPropertyReceiver
                return Unit
            }

            14 -> {
                val scope = p1 as GraphicsLayerScope
                scope.compositingStrategy = CompositingStrategy.Offscreen
                return Unit
            }

            15 -> {
                val receiver = p1 as SemanticsPropertyReceiver
                // Marks the node as a heading so accessibility services can navigate by it.
                receiver.heading()
                return Unit
            }

            16 -> {
                p1 as Long
                return Unit
            }

            17 -> {
                val rect = p1 as Rect
                // Packs left, top, right and bottom into v1 to v4; branch 18 reverses it, so
                // Rect(0, 10, 50, 60) round-trips unchanged.
                return AnimationVector4D(rect.left, rect.top, rect.right, rect.bottom)
            }

            18 -> {
                val vector = p1 as AnimationVector4D
                return Rect(vector.v1, vector.v2, vector.v3, vector.v4)
            }

            19 -> {
                p1 as CoroutineScope
                return Unit
            }

            20 -> {
                val animatable = p1 as Animatable<*, *>
                // The cast to Float throws if the animatable holds any other value type.
                TravelingCards.pageSeek.fraction = animatable.value as Float
                return Unit
            }

            else -> {
                p1 as Long
                return Unit
            }
        }
    }
}
