/*
 * Gathers many small one-argument callbacks used by the main screens into one callable class that
 * branches on a kind fixed at construction. The branches act as semantics blocks, graphics-layer
 * blocks, a content draw block, animated-content transition specs, a grid span provider,
 * predicates and plain consumers. Each branch casts its argument to the type it expects, so a
 * mismatched argument throws ClassCastException. Several branches only perform that cast and
 * return Unit, with no other effect.
 */
package com.eltatec.ui.component.main.screen

import androidx.compose.animation.AnimatedContentTransitionScope
import androidx.compose.animation.SizeTransform
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.scaleIn
import androidx.compose.animation.scaleOut
import androidx.compose.animation.togetherWith
import androidx.compose.foundation.lazy.grid.GridItemSpan
import androidx.compose.foundation.lazy.grid.LazyGridItemSpanScope
import androidx.compose.foundation.text.KeyboardActionScope
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.graphics.BlendMode
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ColorFilter
import androidx.compose.ui.graphics.GraphicsLayerScope
import androidx.compose.ui.graphics.Paint
import androidx.compose.ui.graphics.TransformOrigin
import androidx.compose.ui.graphics.drawscope.ContentDrawScope
import androidx.compose.ui.semantics.LiveRegionMode
import androidx.compose.ui.semantics.SemanticsPropertyReceiver
import androidx.compose.ui.semantics.liveRegion
import com.dalbenex.eltatec.ui.component.chat.ChatPresentationState
import com.dalbenex.eltatec.ui.component.theme.FcMotion

/**
 * Single-argument lambdas used by the main screens, selected by [kind].
 */
class ScreenLambda(val kind: Int) : (Any?) -> Any? {
    @Suppress("UNCHECKED_CAST")
    override fun invoke(p1: Any?): Any? {
        when (kind) {
            0 -> { (p1 as SemanticsPropertyReceiver); return Unit }
            // The cast allows null. The result is true when a day is present and false for null.
            1 -> return (p1 as ActivityGridDay?) != null
            2 -> {
                // This draws the layer at half size, anchored at the top-left corner. For example,
                // 200×100 content renders as 100×50 from its top-left.
                val scope = p1 as GraphicsLayerScope
                scope.scaleX = 0.5f
                scope.scaleY = 0.5f
                scope.transformOrigin = TransformOrigin(0f, 0f)
                return Unit
            }
            3 -> {
                (p1 as AnimatedContentTransitionScope<*>)
                // The transition enters with a spring scale-in and a tween fade-in, and exits with
                // the matching scale-out and fade-out, all at Small movement. togetherWith pairs
                // the two into a single transform.
                return (
                (
                    scaleIn(FcMotion.springSpecWithDefaults(FcMotion.Movement.Small)) +
                        fadeIn(FcMotion.tweenSpecWithDefaults(FcMotion.Movement.Small))
                    ) togetherWith (
                    scaleOut(FcMotion.springSpecWithDefaults(FcMotion.Movement.Small)) +
                        fadeOut(FcMotion.tweenSpecWithDefaults(FcMotion.Movement.Small))
                    )
                )
            }
            // An empty string yields false.
            4 -> return (p1 as String).isNotEmpty()
            5 -> {
                val scope = p1 as ContentDrawScope
                val paint = Paint().apply {
                    // A white tint with SrcIn replaces the color of every drawn pixel with white
                    // and keeps its alpha. Shapes and transparency survive, but the original
                    // colors do not.
                    colorFilter = ColorFilter.tint(Color.White, BlendMode.SrcIn)
                }
                // Draw the content into a layer tinted white.
                val canvas = scope.drawContext.canvas
                // The layer covers the whole draw size. When the canvas is restored it is
                // composited through the tinting paint. saveLayer and restore must stay paired, or
                // later drawing would land inside the layer.
                canvas.saveLayer(Rect(Offset.Zero, scope.size), paint)
                scope.drawContent()
                canvas.restore()
                return Unit
            }
            6 -> { (p1 as SemanticsPropertyReceiver); return Unit }
            7 -> {
                (p1 as SemanticsPropertyReceiver).liveRegion = LiveRegionMode.Polite
                return Unit
            }
            8 -> { (p1 as KeyboardActionScope); return Unit }
            9 -> {
                val scope = p1 as AnimatedContentTransitionScope<*>
                // Passing false to SizeTransform turns off clipping, so content is not cut to the
                // animating bounds while the size changes.
                return with(scope) {
                    (
                        fadeIn(FcMotion.springSpecWithDefaults(FcMotion.Movement.Medium)) togetherWith
                            fadeOut(FcMotion.springSpecWithDefaults(FcMotion.Movement.Medium))
                        ) using SizeTransform(false, SizeAnimationSpecLambda(1))
                }
            }
            10 -> { (p1 as String); return Unit }
            11 -> { (p1 as ChatPresentationState); return Unit }
            // Spanning maxLineSpan makes the item fill a whole row of the grid.
            12 -> return GridItemSpan((p1 as LazyGridItemSpanScope).maxLineSpan)
            13 -> { (p1 as SemanticsPropertyReceiver); return Unit }
            14 -> { (p1 as SemanticsPropertyReceiver); return Unit }
            15 -> { (p1 as Boolean); return Unit }
            16 -> { (p1 as Long); return Unit }
            17 -> {
                val scope = p1 as AnimatedContentTransitionScope<*>
                return with(scope) {
                    (
                        fadeIn(FcMotion.tweenSpecWithDefaults(FcMotion.Movement.Small)) togetherWith
                            fadeOut(FcMotion.tweenSpecWithDefaults(FcMotion.Movement.Small))
                        ) using SizeTransform(false, SizeAnimationSpecLambda(6))
                }
            }
            // This returns true for every integer.
            18 -> { (p1 as Int); return true }
            19 -> {
                (p1 as GraphicsLayerScope).alpha = 0f
                return Unit
            }
            20 -> { (p1 as SemanticsPropertyReceiver); return Unit }
            21 -> { (p1 as Rect); return Unit }
            22 -> { (p1 as Rect); return Unit }
            23 -> { (p1 as SemanticsPropertyReceiver); return Unit }
            24 -> {
                (p1 as GraphicsLayerScope).rotationZ = 1f
                return Unit
            }
            25 -> { (p1 as SemanticsPropertyReceiver); return Unit }
            26 -> { (p1 as SemanticsPropertyReceiver); return Unit }
            27 -> { (p1 as String); return Unit }
            // Any kind from 0 to 28 is handled above this line. Every other kind falls through to
            // the final branch, which requires a Long.
            28 -> { (p1 as Int); return Unit }
            else -> { (p1 as Long); return Unit }
        }
    }
}
