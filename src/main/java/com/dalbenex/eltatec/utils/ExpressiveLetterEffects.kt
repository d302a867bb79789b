/*
 * Draws three animated text effects onto an EffectDrawing: a wave led by a blinking cloud, a heart
 * that pulls glyphs toward it, and lamps hung on wires beneath each line. The wave and heart
 * effects work the same way. An intensity envelope comes from progress, a private path function
 * gives the leader's position, and each glyph's response is the strongest of several distance
 * falloffs sampled along the leader's recent path. Each glyph is then drawn displaced, with
 * colored overlays, and the leader shape is drawn last. drawShape builds unit-sized paths and
 * scales them to the requested size.
 */
package com.dalbenex.eltatec.utils

import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.PathMeasure
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.drawscope.withTransform
import kotlin.math.PI
import kotlin.math.cos
import kotlin.math.hypot
import kotlin.math.max
import kotlin.math.min
import kotlin.math.pow
import kotlin.math.round
import kotlin.math.sin
import kotlin.math.tanh

private val heartColor = Color(1f, 0.176f, 0.333f)
internal val SoftNoteColor = Color(0.92f, 0.72f, 0.32f)
internal val sparkleColor = Color(0.95f, 0.74f, 0.24f)

fun drawWave(d: EffectDrawing) {
    val tail = Color(1f, 0.5f, 0.08f)
    val spark = Color(0.72f, 1f, 0.84f)
    // Fade width shrinks as duration grows and is capped at 0.25. Duration 4 gives 0.1; duration 1
    // gives 0.25 rather than 0.4, so 1 - edge never falls below edge.
    val edge = min(0.4 / d.duration, 0.25)
    val intensity = pulse(d.progress, 0.0, edge, 1.0 - edge, 1.0)
    val leader = d.waveOffset(d.progress)

    d.glyphs.forEachIndexed { index, g ->
        val dx = (g.center.x - leader.x) / d.height
        val dy = (g.center.y - leader.y) / d.height
        val hump = gaussian(dy / 2.5) * intensity * pulse(-dx, -3.0, -0.3, 0.2, 0.8)
        val halo = gaussian(hypot(dx, dy) / 0.75) * intensity
        // The trail is the strongest response over 8 earlier leader positions spaced 0.03 progress
        // apart. Their weights fall linearly from 1 for j=1 to 0.125 for j=8, so glyphs keep
        // glowing just after the leader passes.
        val trail = (1..8).maxOf { j ->
            val prev = d.waveOffset(d.progress - j * 0.03)
            val px = (g.center.x - prev.x) / (d.height * 0.7)
            val py = (g.center.y - prev.y) / (d.height * 0.7)
            (1.0 - (j - 1) / 8.0) * gaussian(hypot(px, py))
        } * intensity
        val lift = d.height * (0.03 * hump)
        // Sideways sway runs at 9*1.3 = 11.7 cycles per second. Each index shifts the phase by
        // 2.3*1.7 radians, so neighbours never move in step.
        val dxPx = sin(2.3 * (index * 1.7) + d.seconds * 9 * 1.3 * 2 * PI) * lift
        val dyPx = d.height * (0.06 * hump)
        // A ±5° wobble plus a 9° lean whose sign depends on which side of the leader the glyph
        // sits. Scaling by hump keeps distant glyphs upright.
        val angle = (sin(d.seconds * 9 * 2 * PI + index * 1.7) * 5 + (if (dx >= 0) 1 else -1) * 9) * hump
        // The halo dims the plain glyph by up to half, and the tail and spark tints are drawn over
        // it afterwards.
        d.drawGlyph(g, dxPx, dyPx, angle, alpha = 1.0 - 0.5 * halo)
        d.drawSolidGlyph(g, tail, trail * 0.75, dxPx, dyPx, angle)
        d.drawSolidGlyph(g, spark, halo * 0.6, dxPx, dyPx, angle)
    }

    val center = leader
    // The cloud is drawn in leader-local coordinates and rocks ±10° over one cosine cycle of
    // progress.
    d.scope.withTransform({
        translate(center.x, center.y)
        rotate((10 * cos(d.progress * 2 * PI)).toFloat(), Offset.Zero)
    }) {
        d.drawGlow(spark, Offset.Zero, d.height * 0.9, 0.3 * intensity)
        val r = d.height * 0.56 / 2
        val tall = d.height * 0.56 * 1.25
        val top = -tall / 2
        val bottom = tall / 2
        // 0.552 is the cubic handle length that makes each half of the dome approximate a quarter
        // circle of radius r.
        val k = r * 0.552
        val cloud = Path().apply {
            val shoulder = top + r
            moveTo((-r).toFloat(), shoulder.toFloat())
            cubicTo((-r).toFloat(), (shoulder - k).toFloat(), (-k).toFloat(), top.toFloat(), 0f, top.toFloat())
            cubicTo(k.toFloat(), top.toFloat(), r.toFloat(), (shoulder - k).toFloat(), r.toFloat(), shoulder.toFloat())
            val wave = tall * 0.06
            lineTo(r.toFloat(), (sin(d.seconds * 7) * wave + bottom).toFloat())
            // Wavy hem along the bottom edge
            for (i in 1..3) {
                // x steps r/3, -r/3, -r, so the three scallops end at the left side, and close()
                // runs back up to the shoulder.
                val x = r - i * 2 * r / 3.0
                quadraticBezierTo((r / 3.0 + x).toFloat(), (bottom - 0.16 * tall).toFloat(), x.toFloat(), (sin(i * 1.4 + d.seconds * 7) * wave + bottom).toFloat())
            }
            close()
        }
        drawPath(cloud, Color(0.97f, 0.97f, 0.97f), alpha = (0.9 * intensity).toFloat())
        // The time within each 2.6 s cycle is normalized to 0..1. A narrow gaussian at 0.95
        // squeezes the eyes to 10% height briefly near the end of every cycle.
        val blink = 1.0 - gaussian(((d.seconds % 2.6) / 2.6 - 0.95) / 0.03) * 0.9
        val eyeW = r * 0.26
        val eyeH = r * 0.36 * blink
        listOf(-1, 1).forEach { sign ->
            d.drawOval(Color(0.1f, 0.1f, 0.1f), sign * r * 0.36 - eyeW / 2, tall * 0.36 + top - eyeH / 2, eyeW, eyeH, 0.9 * intensity)
        }
        val w = 0.22 * r
        d.drawOval(Color(0.1f, 0.1f, 0.1f), 0.11 * -r, tall * 0.56 + top, w, 1.2 * w, 0.9 * intensity)
    }
}

// Leader position sweeping across the text bounds along one sine arc.
private fun EffectDrawing.waveOffset(phase: Double): Offset {
    // Clamping holds the leader at its end points when trail samples fall outside 0..1.
    val t = phase.coerceIn(0.0, 1.0)
    val start = bounds.left - height * 0.4
    // At t=0 x is 0.4 height left of the bounds, and at t=1 it is 0.4 height right of them.
    val x = (height * 0.8 + bounds.width) * t + start
    // Amplitude is never below a quarter height, which applies to single-line text where
    // bounds.height ≈ height. Subtracting the sine sends the leader up first.
    val amp = max(bounds.height - height, height * 0.5) / 2
    return EffectDrawing.offset(x, bounds.center.y - sin(t * 2 * PI) * amp)
}

fun drawHeartPulse(d: EffectDrawing) {
    val edge = min(0.32 / d.duration, 0.25)
    val intensity = pulse(d.progress, 0.0, edge, 1.0 - edge, 1.0)
    val center = d.pulseOffset(d.progress)

    d.glyphs.forEach { g ->
        val influence = (0 until 8).maxOf { j ->
            val point = d.pulseOffset(d.progress - j * 0.03)
            val dx = (g.center.x - point.x) / (d.height * 0.7)
            val dy = (g.center.y - point.y) / (d.height * 0.7)
            (1.0 - j / 8.0) * gaussian(hypot(dx, dy))
        } * intensity
        val delta = center - g.center
        val distance = hypot(delta.x.toDouble(), delta.y.toDouble())
        // The pull toward the heart is capped at 0.22 height and never exceeds the distance
        // itself, so a glyph cannot overshoot the heart.
        val strength = min(distance, d.height * 0.22) * influence
        // A glyph exactly at the heart has no direction, so it gets no pull instead of dividing by
        // zero.
        val dxPx = if (distance > 0) delta.x / distance * strength else 0.0
        val dyPx = if (distance > 0) delta.y / distance * strength else 0.0
        // tanh saturates the tilt at ±14°, with its sign set by which side of the heart the glyph
        // is on.
        val angle = 14 * influence * tanh(-delta.x / (d.height * 0.5))
        d.drawGlyph(g, x = dxPx, y = dyPx, angle = angle)
        d.drawSolidGlyph(g, heartColor, influence * 0.7, dxPx, dyPx, angle)
        // Only glyphs within the 1.6-height gradient radius, plus the glyph's width, get the
        // radial tint.
        if (intensity > 0 && distance < d.height * 1.6 + (g.rect.width)) {
            d.drawGlyph(
                g, dxPx, dyPx, angle,
                tint = Brush.radialGradient(
                    0f to Color(1f, 0.86f, 0.92f).copy(alpha = intensity.toFloat()),
                    0.4f to heartColor.copy(alpha = (0.75 * intensity).toFloat()),
                    1f to heartColor.copy(alpha = 0f),
                    center = center,
                    radius = (d.height * 1.6).toFloat()
                )
            )
        }
    }

    // The positive half of a 1.5 Hz sine raised to the fourth power gives a short thump that
    // enlarges the heart by up to 15%.
    val beat = max(0.0, sin(d.seconds * 1.5 * 2 * PI)).pow(4)
    d.drawShape(
        "heart", center, (0.4 * intensity + 0.6) * (d.height * 0.5) * (beat * 0.15 + 1.0),
        heartColor, intensity, 0.0
    )
}

// Heart position crossing the text bounds along one and a half sine waves.
private fun EffectDrawing.pulseOffset(phase: Double): Offset {
    val t = phase.coerceIn(0.0, 1.0)
    val start = bounds.left - height * 0.3
    val x = (height * 0.6 + bounds.width) * t + start
    val amp = max(bounds.height - height, height * 0.7) / 2
    // The 3π argument gives one and a half sine cycles across the crossing. Amplitude is at least
    // 0.35 height.
    return EffectDrawing.offset(x, bounds.center.y - sin(t * (3 * PI)) * amp)
}

fun EffectDrawing.drawShape(
    shape: String,
    c: Offset,
    size: Double,
    color: Color,
    alpha: Double,
    angle: Double
) {
    // Translate, rotate, then scale, so the shape coordinates below are fractions of size around
    // c. An unknown shape name leaves the path empty and draws nothing.
    scope.withTransform({
        translate(c.x, c.y)
        rotate(angle.toFloat(), Offset.Zero)
        scale(size.toFloat(), size.toFloat(), Offset.Zero)
    }) {
        val path = Path().apply {
            when (shape) {
                "heart" -> {
                    moveTo(0f, 0.45f)
                    cubicTo(-0.85f, -0.05f, -0.4f, -0.8f, 0f, -0.3f)
                    cubicTo(0.4f, -0.8f, 0.85f, -0.05f, 0f, 0.45f)
                    close()
                }
                "note" -> {
                    addOval(Rect(-0.4f, 0.15f, 0.08f, 0.45f))
                    moveTo(0f, 0.3f)
                    lineTo(0f, -0.45f)
                    lineTo(0.35f, -0.3f)
                    lineTo(0.35f, -0.08f)
                    lineTo(0.1f, -0.2f)
                    lineTo(0.1f, 0.3f)
                    close()
                }
                "sparkle" -> {
                    moveTo(0f, -0.5f)
                    quadraticBezierTo(0.08f, -0.08f, 0.5f, 0f)
                    quadraticBezierTo(0.08f, 0.08f, 0f, 0.5f)
                    quadraticBezierTo(-0.08f, 0.08f, -0.5f, 0f)
                    quadraticBezierTo(-0.08f, -0.08f, 0f, -0.5f)
                    close()
                }
            }
        }
        drawPath(path, color, alpha = alpha.toFloat().coerceIn(0f, 1f))
    }
}

fun drawLamps(d: EffectDrawing) {
    // presence tracks the reveal and the end fade, while light adds the flicker, so unlit lamps
    // can still be shown dim.
    data class Lamp(val x: Double, val y: Double, val presence: Double, val light: Double, val color: Color)

    val colors = listOf(Color(0.92f, 0.2f, 0.22f), Color(0.16f, 0.66f, 0.34f), Color(0.97f, 0.76f, 0.24f), Color(0.26f, 0.52f, 1f))
    val dim = Color(0.12f, 0.32f, 0.18f)
    // The sweep completes in the first 0.8 s whatever the duration, and overallFade fades
    // everything over the last 10% of progress.
    val sweep = smoothstepRange(d.seconds, 0.0, 0.8)
    val overallFade = 1.0 - smoothstepRange(d.progress, 0.9, 1.0)
    val lamps = mutableListOf<Lamp>()
    val tracks = mutableListOf<Path>()

    d.glyphs.forEachIndexed { index, g ->
        val line = d.model.lines[g.line]
        val start = line.left - d.height * 0.2
        val end = line.right + d.height * 0.2
        val spacing = d.height * 1.4
        /**
         * A padded line width of 10 height gives round(7.14) = 7 spans of about 1.43 height. There
         * is always at least one span.
         */
        val count = max(round((end - start) / spacing), 1.0)
        val wavelength = (end - start) / count
        val baseline = d.model.layout.getLineBaseline(g.line).toDouble() + d.height * 0.08
        /**
         * A lamp switches on once the sweep front passes its glyph center and is fully on 0.5
         * height later.
         */
        val on = ((start + (end - start) * sweep - g.center.x) / (d.height * 0.5)).coerceIn(0.0, 1.0)
        val flicker = 0.5 + 0.5 * sin(d.seconds * (2.2 * PI) - index * 0.9)
        val lampOn = on * overallFade * flicker * flicker
        val color = colors[index % 4]
        d.drawGlyph(g)
        d.drawSolidGlyph(g, color, lampOn * 0.75)
        // Lamps hang from a sagging wire between posts spaced one wavelength apart
        val phase = ((g.center.x - start) / wavelength) % 1.0
        lamps.add(Lamp(g.center.x.toDouble(), d.height * 0.16 * 4 * phase * (1 - phase) + baseline, on * overallFade, lampOn, color))
        /**
         * Only the first glyph of each line builds that line's wire, giving one track per line.
         */
        if (g === d.glyphs.firstOrNull { it.line == g.line }) {
            val path = Path().apply {
                moveTo(start.toFloat(), baseline.toFloat())
                var x = start
                // Stopping half a wavelength early guards against rounding adding an extra span
                // beyond count.
                while (x < end - wavelength / 2) {
                    val mid = x + wavelength / 2
                    x += wavelength
                    quadraticBezierTo(mid.toFloat(), (baseline + d.height * 0.32).toFloat(), x.toFloat(), baseline.toFloat())
                }
            }
            val measure = PathMeasure().apply { setPath(path, false) }
            val partial = Path()
            // The wire is trimmed to the swept fraction of its length, so it grows along with the
            // lamps.
            measure.getSegment(0f, measure.length * sweep.toFloat(), partial)
            tracks.add(partial)
        }
    }

    val scope = d.scope
    // Wires are drawn before lamps so the lamps cover them.
    tracks.forEach { scope.drawPath(it, dim, style = Stroke((d.height * 0.03).toFloat(), cap = StrokeCap.Round), alpha = (0.9 * overallFade).toFloat()) }
    lamps.filter { it.presence > 0.01 }.forEach { lamp ->
        val w = d.height * 0.12
        val h = d.height * 0.2
        // The bulb oval starts a quarter height into the 0.3h socket, and the glow centers on the
        // bulb's middle at cap + 0.375h.
        val cap = lamp.y + 0.25 * h
        if (lamp.light > 0.01) d.drawGlow(lamp.color, EffectDrawing.offset(lamp.x, cap + 0.375 * h), d.height * 0.45, 0.5 * lamp.light * lamp.presence)
        d.scope.drawRoundRect(dim, EffectDrawing.offset(lamp.x - 0.35 * w, lamp.y), Size((0.7 * w).toFloat(), (0.3 * h).toFloat()), cornerRadius = CornerRadius((w * 0.1).toFloat()), alpha = lamp.presence.toFloat())
        d.drawOval(lamp.color, lamp.x - w / 2, cap, w, h * 0.75, (0.45 + 0.55 * lamp.light) * lamp.presence)
    }
}
