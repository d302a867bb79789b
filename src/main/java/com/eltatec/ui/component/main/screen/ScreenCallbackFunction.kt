/*
 * Holds many small screen callbacks in one function object, where kind picks the branch and p is
 * the untyped argument, so an instance can be cast to lambdas of different types. Most branches
 * only cast p and return Unit. The others build animated content transitions, return pixel
 * offsets, a video URL or a measured height, or scale a graphics layer. The transitions use
 * instances of other kinds as their offset functions.
 */
package com.eltatec.ui.component.main.screen

import androidx.compose.animation.AnimatedContentTransitionScope
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.slideInHorizontally
import androidx.compose.animation.slideInVertically
import androidx.compose.animation.slideOutHorizontally
import androidx.compose.animation.slideOutVertically
import androidx.compose.animation.togetherWith
import androidx.compose.ui.graphics.GraphicsLayerScope
import androidx.compose.ui.layout.Measured
import androidx.compose.ui.layout.Placeable
import com.dalbenex.eltatec.data.model.Square
import com.dalbenex.eltatec.data.model.UserInterest
import com.dalbenex.eltatec.data.model.websocket.GridContentResponse
import com.dalbenex.eltatec.ui.component.login.CaseDispatchLambda
import com.dalbenex.eltatec.ui.component.theme.FcMotion
import com.dalbenex.eltatec.utils.findVideoUrl
import java.time.LocalDate

/** [kind]에 따라 화면별 콜백 동작 하나를 수행하는 함수 객체. */
class ScreenCallbackFunction(
    val kind: Int,
) : (Any?) -> Any? {
    /**
     * Each cast throws when p is null or of a different type than the branch expects, so the
     * caller must pair each kind with the matching argument.
     */
    @Suppress("UNCHECKED_CAST")
    override fun invoke(p: Any?): Any? =
        when (kind) {
            // A block that ends in a declaration has the value Unit, and that is what this branch
            // and the other cast-only branches return.
            0 -> {
                val initialState = p as Long
            }

            1 -> {
                val it = p as Placeable.PlacementScope
            }

            2 -> {
                val cat = p as String
            }

            3 -> {
                val tabTransitionSpec = p as AnimatedContentTransitionScope<*>
                // The content enters from an offset equal to the full width (kind 13) and exits to
                // the negative of that width (kind 14), so new content slides in from the right
                // while old content leaves to the left. The casts to (Int) -> Int succeed at
                // runtime because function type arguments are erased.
                slideInHorizontally(
                    animationSpec =
                        FcMotion.springSpecWithDefaults(
                            movement = FcMotion.Movement.Small,
                        ),
                    initialOffsetX = ScreenCallbackFunction(13) as (Int) -> Int,
                ) togetherWith
                    slideOutHorizontally(
                        animationSpec =
                            FcMotion.springSpecWithDefaults(
                                movement = FcMotion.Movement.Small,
                            ),
                        targetOffsetX = ScreenCallbackFunction(14) as (Int) -> Int,
                    )
            }

            4 -> {
                val idx = p as Int
            }

            5 ->
                run {
                    val idx = p as Int
                }

            6 -> {
                val next = p as List<UserInterest>
            }

            7 -> {
                val itx = p as UserInterest
            }

            8 -> {
                val sq = p as Square
            }

            9 -> {
                val id = p as Int
            }

            10 -> {
                val q = p as Square
            }

            11 -> {
                val text = p as String
            }

            12 -> {
                val list = p as List<*>
            }

            13 -> {
                val full = p as Int
                // Returns the width unchanged, so a width of 1080px gives an offset of 1080.
                full
            }

            14 -> {
                // Negates the full size, so 1080 becomes -1080, one full length toward the start
                // edge.
                val full = p as Int
                -full
            }

            15 -> {
                val interest = p as UserInterest
            }

            16 -> {
                val doFeedFetch = p as Square
            }

            17 -> {
                val rowJ = p as Int
            }

            18 -> {
                val min40 = p as Square
            }

            19 -> {
                val resp = p as GridContentResponse
                // Gives the result of findVideoUrl, or null when dynamicLayout is null.
                resp.squareContent.dynamicLayout?.findVideoUrl()
            }

            20 -> {
                val outer = p as GraphicsLayerScope
                // Shrinks the layer to 80% on both axes; this branch then returns Unit.
                outer.scaleX = 0.8f
                outer.scaleY = 0.8f
            }

            21 -> {
                val date = p as LocalDate
            }

            22 -> {
                val yb = p as Placeable.PlacementScope
            }

            23 -> {
                val contentScope = p as AnimatedContentTransitionScope<*>
                val shelfSlideDuration = FcMotion.Movement.Small
                // The enter offset comes from CaseDispatchLambda(5), and the exit moves by the
                // negative of the full height (kind 24), which is upward. Both halves also fade,
                // and the same movement setting drives both springs.
                slideInVertically(
                    animationSpec =
                        FcMotion.springSpecWithDefaults(
                            movement = shelfSlideDuration,
                        ),
                    initialOffsetY = CaseDispatchLambda(5) as (Int) -> Int,
                ).plus(fadeIn()) togetherWith
                    slideOutVertically(
                        animationSpec =
                            FcMotion.springSpecWithDefaults(
                                movement = shelfSlideDuration,
                            ),
                        targetOffsetY = ScreenCallbackFunction(24) as (Int) -> Int,
                    ).plus(fadeOut())
            }

            24 -> {
                val full = p as Int
                -full
            }

            else -> {
                // Every kind not matched above, negative values included, treats p as a measured
                // layout and returns its measured height in pixels.
                val m = p as Measured
                m.measuredHeight
            }
        }
}
