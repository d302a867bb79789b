/*
 * Runs one of several Compose callbacks chosen by kind, casting the Any argument to the receiver
 * or value that kind expects. The callbacks cover a grain texture draw, a cached layer draw with
 * widened bounds, an offscreen compositing setting, trimming a string, parsing a number from a
 * regex group and formatting a map entry. Passing a value of the wrong type for the kind throws
 * ClassCastException.
 */
package com.dalbenex.eltatec.utils

import androidx.compose.ui.draw.CacheDrawScope
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.graphics.CompositingStrategy
import androidx.compose.ui.graphics.GraphicsLayerScope
import androidx.compose.ui.graphics.Paint
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.semantics.SemanticsPropertyReceiver
import androidx.compose.ui.text.TextLayoutResult
import androidx.compose.ui.unit.dp
import com.dalbenex.eltatec.ui.component.theme.FcColors

@Suppress("UNCHECKED_CAST")
internal class ComposeCallbackFunction(
    private val kind: Int,
) : (Any) -> Any {

    override fun invoke(value: Any): Any = when (kind) {
        0 -> with(value as DrawScope) {
            // Scatters faint dots over the canvas as a grain texture.
            repeat(10000) {
                // The canvas must be at least one pixel wide and tall, because random() on an
                // empty range throws. New positions are picked on every draw, so the grain pattern
                // changes each time this block reruns.
                val x = (0 until size.width.toInt()).random()
                val y = (0 until size.height.toInt()).random()
                drawCircle(
                    color = FcColors.onBackground.copy(alpha = 0.02f),
                    radius = 1.dp.toPx(),
                    center = Offset(x.toFloat(), y.toFloat()),
                )
            }
        }
        1 -> with(value as CacheDrawScope) {
            val paint = Paint()
            // The inset is 3.9 times PlanetMarkerRadiusDp, and it grows the layer bounds by that
            // amount on every side.
            val inset = (PlanetMarkerRadiusDp.dp * 3 * 1.3f).toPx()
            // For example, if PlanetMarkerRadiusDp were 10, the inset would be 39dp, and a 100 by
            // 100 canvas would get layer bounds from -39 to 139 on each axis, so content drawn
            // past the edges is not clipped.
            val bounds = Rect(-inset, -inset, size.width + inset, size.height + inset)
            // The Paint and bounds are built once for each cache pass and reused by every draw
            // until the size or a read state changes.
            onDrawWithContent(LayerDrawBlock(bounds, paint, 0))
        }
        2 -> {
            value as SemanticsPropertyReceiver
            Unit
        }
        3 -> {
            (value as GraphicsLayerScope).compositingStrategy = CompositingStrategy.Offscreen
            Unit
        }
        4 -> {
            value as String
            Unit
        }
        5 -> {
            value as String
            Unit
        }
        6 -> {
            value as Int
            Unit
        }
        7 -> {
            value as SemanticsPropertyReceiver
            Unit
        }
        8 -> {
            value as SemanticsPropertyReceiver
            Unit
        }
        9 -> {
            value as String
            Unit
        }
        10 -> {
            value as String
            Unit
        }
        11 -> {
            value as Int
            Unit
        }
        12 -> {
            value as TextLayoutResult
            Unit
        }
        13 -> (value as String).trim()
        // The match needs at least one capture group, and the group must hold a number: " 3.5 "
        // gives 3.5f, while non-numeric text throws NumberFormatException.
        14 -> (value as MatchResult).groupValues[1].trim().toFloat()
        else -> {
            // Any kind above 14 or below 0 lands here. An entry with key "a" and value 1 becomes
            // "a=1", and a null key or value prints as "null".
            val entry = value as Map.Entry<*, *>
            "${entry.key}=${entry.value}"
        }
    }
}
