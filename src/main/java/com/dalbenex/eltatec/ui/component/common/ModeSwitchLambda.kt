/*
 * Runs one of several callbacks, chosen by kind, behind a single (Any?) -> Any? type, casting
 * first, second and the argument p1 to whatever that branch needs. The branches cover an animated
 * content transform, a circle extent search, an optional string callback, drawing and registering
 * traveling-card pictures and shapes, and updating a play URL. The casts are unchecked, so each
 * caller must pass values that match its kind.
 */
package com.dalbenex.eltatec.ui.component.common

import androidx.compose.animation.AnimatedContentTransitionScope
import androidx.compose.animation.ContentTransform
import androidx.compose.animation.SizeTransform
import androidx.compose.animation.core.FiniteAnimationSpec
import androidx.compose.runtime.MutableState
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Shape
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.layer.GraphicsLayer
import androidx.compose.ui.graphics.layer.drawLayer
import androidx.compose.ui.unit.IntSize

public class ModeSwitchLambda(public val first: Any?, public val second: Any?, public val kind: Int) : (Any?) -> Any? {
    @Suppress("UNCHECKED_CAST")
    public override fun invoke(p1: Any?): Any? = when (this.kind) {
        0 -> {
            val scope = p1 as AnimatedContentTransitionScope<Any?>
            // Applies the stored transform function to the scope. If second holds a size spec, it
            // attaches a non-clipping SizeTransform built from that spec; if second is null, null
            // is passed to using.
            with(scope) { (first as Function1<AnimatedContentTransitionScope<Any?>, ContentTransform>)(scope) using (second as FiniteAnimationSpec<IntSize>?)?.let { SizeTransform(clip = false, sizeAnimationSpec = IntSizeSpecProvider(it) as (IntSize, IntSize) -> FiniteAnimationSpec<IntSize>) } }
        }
        // The best y for d is computed first, then passed to enclosingRadius together with the two
        // lists in swapped order.
        1 -> { val d = p1 as Double; enclosingRadius((second as ArrayList<Double>), (first as ArrayList<PackingPoint>), d, bestCenterY(d, (first as ArrayList<PackingPoint>), (second as ArrayList<Double>))) }
        2 -> { val f = (first as Function1<String?, Unit>?); val u = (second as String?); f?.invoke(u); Unit }
        // The canvas is shifted by origin minus the current travel. For example, origin (100,50)
        // and travel (30,20) draw the picture shifted by (70,30).
        3 -> { val grabber = first as TravelingCardGrabber; val cardTravel = second as MutableState<Offset>; val scope = p1 as DrawScope
            val total = grabber.origin - cardTravel.value; val tx = total.x; val ty = total.y
            scope.drawContext.transform.translate(left = tx, top = ty)
            // The finally block undoes the translation, so later drawing is not offset even if
            // drawLayer throws.
            try { scope.drawLayer(grabber.picture) } finally { scope.drawContext.transform.translate(left = -tx, top = -ty) }
            Unit
            }
        // Stores the layer under key in the shared pictures map and returns a disposer built from
        // the same key and layer.
        4 -> { val key = first as String; val layer = second as GraphicsLayer; com.dalbenex.eltatec.ui.component.common.TravelingCards.pictures.put(key, layer); TravelingCardPictureDispose(key, layer) }
        5 -> { val key = first as String; val shape = second as Shape; com.dalbenex.eltatec.ui.component.common.TravelingCards.feedShapes.put(key, shape); TravelingCardFeedShapeDispose(key, shape) }
        else -> { val content = first as TravelingLayoutContent; val parameters = second as TravelingLayoutParameters
            val url = p1 as String
            content.playUrl = url; parameters.updatePlayUrl.invoke(url); Unit
            }
    }
}
