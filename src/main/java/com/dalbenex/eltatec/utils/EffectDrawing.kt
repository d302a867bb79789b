/*
 * Draws one frame of a text effect by treating the laid-out text as a single image: each glyph is
 * cut out of that image by its rect, moved and rotated, then recolored with a brush inside an
 * offscreen layer. The constructor works out, once per frame, the ink brush from the text style,
 * the elapsed seconds and a padded paint area that every glyph recolor then uses. The oval, glow
 * and stroke helpers draw straight into the scope with no layer. All methods draw into the given
 * scope, so they can only be called while that draw pass is running.
 */
package com.dalbenex.eltatec.utils

import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.BlendMode
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Paint
import androidx.compose.ui.graphics.ShaderBrush
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.drawscope.ContentDrawScope
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.clipRect
import androidx.compose.ui.graphics.drawscope.withTransform
import androidx.compose.ui.text.TextStyle
import kotlin.math.PI
import kotlin.math.cos
import kotlin.math.sin

/** Draws the glyphs of [model] into [scope] for one frame at [progress] of an effect lasting [duration]. */
class EffectDrawing(
    scope: ContentDrawScope,
    val model: EffectGlyphs,
    style: TextStyle,
    val progress: Double,
    val duration: Double,
) {
    val scope: DrawScope = scope

    /**
     * A ShaderBrush gets its shader sized to the whole text layout, so a gradient spans the full
     * text rather than restarting per glyph; for example, a 200x40 layout gives a 200x40 shader.
     * Other brushes are used as they are, and with no brush the style color is used, with
     * Unspecified becoming black.
     */
    val ink: Brush =
        (style.brush as? ShaderBrush)
            ?.createShader(Size(model.layout.size.width.toFloat(), model.layout.size.height.toFloat()))
            ?.let { ShaderBrush(it) }
            ?: style.brush
            ?: SolidColor(if (style.color == Color.Unspecified) Color.Black else style.color)

    val glyphs: List<EffectGlyph> get() = model.glyphs
    val height = model.height.toDouble()
    val bounds = model.bounds
    /**
     * Elapsed time, e.g. progress 0.5 of duration 2.0 gives 1.0.
     */
    val seconds = progress * duration
    /**
     * Text bounds grown by 28 dp on every side (56 px at density 2); it is the rect filled for
     * SrcIn recoloring, so glyph pixels moved outside it are not tinted.
     */
    val area =
        Rect(
            bounds.left - scope.density * 28f,
            bounds.top - scope.density * 28f,
            bounds.right + scope.density * 28f,
            bounds.bottom + scope.density * 28f,
        )

    /** Paints one glyph, moved by [x]/[y] and rotated by [angle] degrees around [pivot], tinted with [tint]. */
    fun drawGlyph(
        g: EffectGlyph,
        x: Double = 0.0,
        y: Double = 0.0,
        angle: Double = 0.0,
        tint: Brush = ink,
        alpha: Double = 1.0,
        pivot: Offset = g.center,
    ) {
        // Skips glyphs with no width and nearly invisible ones, so no layer is saved for them.
        if (g.rect.width <= 0f || alpha <= 0.001) return
        // Degrees to radians, e.g. 90 gives PI/2.
        val r = PI * angle / 180
        val px = pivot.x + x
        val py = pivot.y + y
        val c = cos(r)
        val s = sin(r)
        // Corners of the glyph after moving and rotating it, to bound the layer.
        val corners =
            listOf(
                g.rect.topLeft,
                g.rect.topRight,
                g.rect.bottomLeft,
                g.rect.bottomRight,
            ).map {
                // Each corner is rotated about the pivot and then shifted by x/y: pivot (10,10),
                // corner (20,10), angle 90 and no shift give dx=10, dy=0, c=0, s=1, so the corner
                // ends at (10,20).
                val dx = (it.x - pivot.x).toDouble()
                val dy = (it.y - pivot.y).toDouble()
                offset(px + dx * c - dy * s, py + dx * s + dy * c)
            }
        // Widened by 1 px per side so edge pixels of the rotated glyph still fall inside the
        // layer.
        val box =
            Rect(
                corners.minOf { it.x } - 1f,
                corners.minOf { it.y } - 1f,
                corners.maxOf { it.x } + 1f,
                corners.maxOf { it.y } + 1f,
            )
        with(scope) {
            // The alpha is set on the layer rather than on each draw, so the glyph and its tint
            // are blended together and the alpha is applied once to the tinted result when the
            // layer is restored.
            drawContext.canvas.saveLayer(
                box,
                Paint().apply { this.alpha = alpha.toFloat().coerceIn(0f, 1f) },
            )
            // The clip is given in the glyph's own coordinates inside the transform, so it moves
            // and turns with the glyph; drawImage draws the whole text image, but only this
            // glyph's rect survives the clip.
            withTransform({
                translate(x.toFloat(), y.toFloat())
                rotate(angle.toFloat(), pivot)
            }) {
                clipRect(g.rect.left, g.rect.top, g.rect.right, g.rect.bottom) {
                    drawImage(model.image)
                }
            }
            // Recolor the glyph ink itself (SrcIn keeps the glyph's shape).
            drawRect(tint, area.topLeft, area.size, blendMode = BlendMode.SrcIn)
            // Must pair with the saveLayer above, or later drawing stays in the layer.
            drawContext.canvas.restore()
        }
    }

    /** Paints one glyph in a solid [color]. */
    fun drawSolidGlyph(
        g: EffectGlyph,
        color: Color,
        alpha: Double,
        x: Double = 0.0,
        y: Double = 0.0,
        angle: Double = 0.0,
        pivot: Offset = g.center,
    ) = drawGlyph(g, x, y, angle, SolidColor(color), alpha, pivot)

    /** Paints an ellipse. */
    fun drawOval(
        color: Color,
        x: Double,
        y: Double,
        w: Double,
        h: Double,
        alpha: Double,
    ) = scope.drawOval(
        color,
        offset(x, y),
        Size(w.toFloat(), h.toFloat()),
        alpha = alpha.toFloat().coerceIn(0f, 1f),
    )

    /** Paints a radial glow. */
    fun drawGlow(
        color: Color,
        center: Offset,
        radius: Double,
        alpha: Double,
    ) {
        // The gradient runs from the color at the given alpha in the center to transparent at the
        // radius, which is also the circle's radius, so the glow fades to nothing at its edge.
        scope.drawCircle(
            Brush.radialGradient(
                listOf(color.copy(alpha = alpha.toFloat().coerceIn(0f, 1f)), color.copy(alpha = 0f)),
                center = center,
                radius = radius.toFloat(),
            ),
            radius.toFloat(),
            center,
        )
    }

    /** Paints a line with round caps. */
    fun drawStroke(
        color: Color,
        from: Offset,
        to: Offset,
        width: Double,
        alpha: Double,
    ) = scope.drawLine(
        color,
        from,
        to,
        width.toFloat(),
        StrokeCap.Round,
        alpha = alpha.toFloat().coerceIn(0f, 1f),
    )

    /** Paints every glyph in place with the default ink. */
    fun drawAll() {
        // Glyphs are drawn in list order, so later glyphs cover earlier ones where they overlap.
        for (glyph in glyphs) {
            drawGlyph(glyph)
        }
    }

    companion object {
        fun offset(
            x: Double,
            y: Double,
        ) = Offset(x.toFloat(), y.toFloat())
    }
}
