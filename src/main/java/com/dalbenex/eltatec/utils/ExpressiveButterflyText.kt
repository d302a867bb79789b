/*
 * Draws the text and then butterflies over it: for each non-blank glyph, staggered in time,
 * butterflies start at points sampled on the glyph, fly in along a curve, rest there and take off
 * upward. Each butterfly's traits come from noise keyed by a per-point seed and a channel number,
 * and are recomputed on every frame rather than stored. Frames are collected first and drawn
 * afterward, resting ones before flying ones, each in its own translucent layer of ovals from
 * drawWing. Angles use atan2(x, -y), so 0 points straight up on screen and angles grow clockwise,
 * matching rotate.
 */
package com.dalbenex.eltatec.utils

import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Paint
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.drawscope.rotate
import androidx.compose.ui.graphics.drawscope.translate
import androidx.compose.ui.graphics.drawscope.withTransform
import kotlin.math.IEEErem
import kotlin.math.PI
import kotlin.math.abs
import kotlin.math.atan2
import kotlin.math.cos
import kotlin.math.max
import kotlin.math.min
import kotlin.math.pow
import kotlin.math.sin

/**
 * The upper and lower wing color indices both pick from these six colors.
 */
private val butterflyColors = listOf(
    Color(0.1f, 0.85f, 0.65f), Color(0.47f, 0.3f, 0.86f), Color(1f, 0.55f, 0.1f),
    Color(0.96f, 0.36f, 0.56f), Color(1f, 0.8f, 0.15f), Color(0.3f, 0.74f, 0.96f)
)
private val outlineColor = Color(0.16f, 0.12f, 0.22f)

fun drawButterflies(drawing: EffectDrawing) {
    drawing.drawAll()
    val glyphs = drawing.glyphs.filter {
        it.text.any { character -> !character.isWhitespace() }
    }
    val maxTravel = 4.95
    // travel is the share of progress one glyph's 4.95-unit lifetime takes, capped at 0.80. With
    // duration 10 and 5 glyphs, travel is 0.495 and stagger (0.95 - 0.495) / 4 = 0.11375, so the
    // last glyph starts at 0.475 and ends at 0.97, where fade begins.
    val travel = min(maxTravel / max(drawing.duration, 0.01), 0.80)
    val stagger = if (glyphs.size <= 1) 0.0 else (0.95 - travel) / (glyphs.size - 1)
    val fade = 1.0 - smoothstepRange(drawing.progress, 0.97, 1.0)
    val undersides = mutableListOf<ButterflyFrame>()
    val topWings = mutableListOf<ButterflyFrame>()

    for ((gi, glyph) in glyphs.withIndex()) {
        val elapsedP = drawing.progress - 0.02 - gi * stagger
        val elapsed = drawing.duration * elapsedP
        // Skips glyphs whose turn has not come yet and glyphs whose lifetime is over.
        if (elapsed <= 0.0 || elapsed >= maxTravel) continue
        for ((pi, point) in sampledPoints(drawing, glyph).withIndex()) {
            // Glyph 2, point 5 gets seed 517, and each noise channel below draws a separate value
            // from it.
            val seed = gi * 256 + pi
            // Only points whose channel-1 noise is below 0.60 get a butterfly.
            if (noise(seed, 1) >= 0.60) continue
            val xf = (point.x - glyph.rect.left) / max(glyph.rect.right - glyph.rect.left, 1f)
            val start = xf.toDouble().coerceIn(0.0, 1.0) * 0.6
            // Points further right on the glyph start later. A point at the right edge with zero
            // noise is delayed by 0.6 * 0.45 = 0.27.
            val t = elapsed - (noise(seed, 2) * 0.4 + start) * 0.45
            if (t <= 0.0) continue

            val time = drawing.seconds
            val span = (noise(seed, 3) * 0.45 + 0.8) * (0.28 * glyph.em)
            val phase = (noise(seed, 4) * 2.0 - 1.0) * 0.5
            val flap = noise(seed, 5) * 2.0 * PI
            val flap6 = abs(cos(time * 2.0 * PI * 6.0 + flap))
            val upper = ((6.0 * noise(seed, 10)).toInt()) % 6
            // With k = (noise * 5).toInt() in 0..4, lower = (upper + 1 + k) % 6 differs from
            // upper. For example, upper 4 and k 2 give lower 1.
            val lower = (upper + 1 + (noise(seed, 11) * 5).toInt()) % 6
            val ascentDir = (noise(seed, 6) * 0.55 + 0.85) * PI
            val fan = (noise(seed, 7) * 1.4 + 1.6) * glyph.em
            // The launch point lies fan away from the point in direction ascentDir. Noise 0.5
            // gives 1.125π, with cos ≈ -0.92 and sin ≈ -0.38, so the launch point is left of and
            // above the point.
            val origin = offsetOf(cos(ascentDir) * fan + point.x, sin(ascentDir) * fan + point.y)
            val wind = (noise(seed, 8) - 0.5) * 0.8 * glyph.em
            // The curve's control point sits near the midpoint of launch and landing, shifted by
            // wind and raised above whichever of the two is higher.
            val planned = offsetOf(
                wind + (point.x + origin.x) / 2.0,
                min(origin.y, point.y) - (noise(seed, 9) * 0.5 + 0.3) * glyph.em
            )
            // This is the arrival heading at the end of the curve, since the tangent there points
            // from planned to point.
            val restAngle = atan2((point.x - planned.x).toDouble(), -(point.y - planned.y).toDouble())
            val stageEnd = 1.0
            // Rest ends near 2.8, later for right-hand points.
            val tailStart = (noise(seed, 12) * 0.4 + start) * 0.4 + 2.8
            val frame: ButterflyFrame
            if (t < stageEnd) {
                // Flying in along a quadratic curve from the launch point to the glyph.
                val swoop = 1.0 - t
                // Cubic ease-out; the three weights are the quadratic Bézier weights (1-s)²,
                // 2(1-s)s and s² for s = easedT. The sine bob shrinks to zero as swoop reaches 0.
                val easedT = 1.0 - swoop.pow(3.0)
                val arcControl = 1.0 - easedT
                val startWeight = arcControl.pow(2.0)
                val twiceRemaining = arcControl * 2.0
                val controlWeight = twiceRemaining * easedT
                val endWeight = easedT * easedT
                val position = offsetOf(
                    point.x * endWeight + (planned.x * controlWeight + origin.x * startWeight),
                    sin(9.0 * t + flap) * 0.06 * glyph.em * swoop +
                            (endWeight * point.y + (controlWeight * planned.y + startWeight * origin.y))
                )
                val towardEnd = 2.0 * easedT
                // Derivative of the same Bézier, turned into a heading so the butterfly faces
                // along its path.
                val tanX = (point.x - planned.x) * towardEnd + (planned.x - origin.x) * twiceRemaining
                val tanY = towardEnd * (point.y - planned.y) + twiceRemaining * (planned.y - origin.y)
                val heading = atan2(tanX, -tanY)
                frame = ButterflyFrame(
                    position,
                    span,
                    heading,
                    flap6,
                    smoothstepRange(t, 0.0, 0.3),
                    true,
                    upper,
                    lower
                )
            } else if (t < tailStart) {
                // Resting on the glyph while turning and settling the wings.
                val dropT = t - 1.0
                // Over 0.6 after landing, wing opening blends from flapping to a slow beat between
                // 0.55 and 1.0.
                val dropLocal = 1.0 - smoothstepRange(dropT, 0.0, 0.6)
                val settledOpen = (sin(time * 2.4 + flap) * 0.5 + 0.5) * 0.45 + 0.55
                val blend = smoothstep(dropT / 0.4)
                frame = ButterflyFrame(
                    point,
                    span,
                    (phase - restAngle).IEEErem(2.0 * PI) * blend + restAngle,
                    (1.0 - dropLocal) * settledOpen + dropLocal * flap6,
                    1.0,
                    false,
                    upper,
                    lower
                )
            } else {
                // Taking off again and leaving upwards.
                val tailT = (t - tailStart) / 1.3
                // After 1.3 units of take-off the butterfly is gone.
                if (tailT >= 1.0) continue
                // Noise 0.5 gives an exit angle of -0.275π, with cos ≈ 0.65 and sin ≈ -0.76, so it
                // leaves up and to the right.
                val exitAngle = (noise(seed, 13) * 0.35 + 0.1) * -PI
                // Distance grows with tailT², so the butterfly accelerates away. The wobble is
                // applied perpendicular to the exit direction and grows with tailT.
                val exitSpan = (noise(seed, 14) * 1.5 + 2.0) * (tailT * tailT) * glyph.em
                val wobble = sin(10.0 * tailT + flap) * 0.08 * glyph.em * tailT
                val exitPosition = offsetOf(
                    cos(exitAngle) * exitSpan + point.x - sin(exitAngle) * wobble,
                    cos(exitAngle) * wobble + (sin(exitAngle) * exitSpan + point.y)
                )
                val exitHeading = atan2(cos(exitAngle), -sin(exitAngle))
                val blend = smoothstep(tailT / 0.25)
                frame = ButterflyFrame(
                    exitPosition,
                    span,
                    (exitHeading - phase).IEEErem(2.0 * PI) * blend + phase,
                    flap6,
                    1.0 - smoothstepRange(tailT, 0.45, 1.0),
                    true,
                    upper,
                    lower
                )
            }
            // The end-of-animation fade scales the opacity, and frames at or below 0.01 are
            // dropped.
            val faded = ButterflyFrame(
                frame.point, frame.span, frame.angle, frame.open,
                frame.opacity * fade, frame.flying, frame.upper, frame.lower
            )
            if (faded.opacity > 0.01) {
                (if (faded.flying) topWings else undersides).add(faded)
            }
        }
    }

    // Flying butterflies are drawn after resting ones, so they appear on top.
    for (frame in undersides + topWings) {
        val butterflySpan = frame.span.toFloat()
        // Wing opening is a horizontal scale factor. The 0.12 floor keeps wings visible at a flap
        // trough.
        val open = max(frame.open, 0.12)
        drawing.scope.translate(frame.point.x, frame.point.y) {
            rotate((frame.angle * 180.0 / PI).toFloat(), Offset.Zero) {
                // One layer per butterfly so it fades as a whole.
                drawContext.canvas.saveLayer(
                    Rect(-butterflySpan, -butterflySpan, butterflySpan, butterflySpan),
                    Paint().apply { alpha = frame.opacity.toFloat() }
                )
                // Lower wings first, then upper wings, each topped by a white highlight, mirrored
                // left and right by side.
                for (side in listOf(-1f, 1f)) drawWing(open.toFloat(), butterflySpan, 0.18f * side, 0.12f, 0.17f, 0.13f, 0.5f * side, butterflyColors[frame.lower])
                for (side in listOf(-1f, 1f)) {
                    drawWing(open.toFloat(), butterflySpan, 0.25f * side, -0.10f, 0.25f, 0.19f, -0.4f * side, butterflyColors[frame.upper])
                    drawWing(open.toFloat(), butterflySpan, 0.30f * side, -0.14f, 0.055f, 0.045f, 0f, Color.White.copy(alpha = 0.55f))
                }
                drawRoundRect(outlineColor, Offset(-0.035f * butterflySpan, -0.20f * butterflySpan), Size(0.07f * butterflySpan, 0.42f * butterflySpan), CornerRadius(0.035f * butterflySpan, 0.035f * butterflySpan))
                val antenna = Path()
                for (side in listOf(-1f, 1f)) { antenna.moveTo(0f, -0.17f * butterflySpan); antenna.quadraticBezierTo(0.02f * side * butterflySpan, -0.34f * butterflySpan, 0.13f * side * butterflySpan, -0.40f * butterflySpan) }
                drawPath(antenna, outlineColor, style = Stroke(0.022f * butterflySpan, cap = StrokeCap.Round))
                drawContext.canvas.restore()
            }
        }
    }
}

fun offsetOf(x: Double, y: Double): Offset = Offset(x.toFloat(), y.toFloat())

/**
 * The scale by open is applied outside the translate, so it narrows both wing width and wing
 * offset toward the body axis. Each wing is an oval centered at (x, y) times span with radii width
 * and height times span, rotated by angle radians.
 */
fun DrawScope.drawWing(open: Float, span: Float, x: Float, y: Float, width: Float, height: Float, angle: Float, color: Color) {
    withTransform({ scale(open, 1f, pivot = Offset.Zero) }) {
        translate(x * span, y * span) {
            rotate((angle * 180f / PI.toFloat()), Offset.Zero) { drawOval(color, Offset(-width * span, -height * span), Size(2 * width * span, 2 * height * span)) }
        }
    }
}

// Without an outline, samples a grid over the glyph body above the baseline.
fun sampledPoints(drawing: EffectDrawing, glyph: EffectGlyph): List<Offset> {
    // Outline points are returned as they are when present.
    if (glyph.outline.isNotEmpty()) return glyph.outline
    val baseline = drawing.model.layout.getLineBaseline(glyph.line).toDouble()
    val step = glyph.em * 0.13
    val result = mutableListOf<Offset>()
    // With em 20 and ascent 18, step is 2.6 and rows sit at 1.3, 3.9, 6.5, 9.1 and 11.7 above the
    // baseline, stopping before 12.96.
    var y = baseline - step / 2.0
    while (y > baseline - glyph.ascent * 0.72) {
        var x = glyph.rect.left + (glyph.rect.right - glyph.rect.left) * 0.12
        while (x < glyph.rect.left + (glyph.rect.right - glyph.rect.left) * 0.88) {
            result.add(EffectDrawing.offset(x, y)); x += step
        }
        y -= step
    }
    return result
}

/**
 * One butterfly in one frame: where it is, its wing span, heading and wing opening, its opacity,
 * whether it is flying (drawn over resting ones) and the indices of its upper and lower wing colors.
 */
private data class ButterflyFrame(
    val point: Offset,
    val span: Double,
    val angle: Double,
    val open: Double,
    val opacity: Double,
    val flying: Boolean,
    val upper: Int,
    val lower: Int,
)
