package com.dalbenex.eltatec.utils

import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.PathMeasure
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.drawscope.withTransform
import kotlin.math.PI
import kotlin.math.atan2
import kotlin.math.cos
import kotlin.math.sin

// ============================================================================
// 🌱 Plant effect — sprouts grow out of the word, buds open along each stem,
//                  some stems blossom at the tip, and the petals drift down.
//
// Per glyph: 1–2 sprouts; each grows a curved stem (quadratic bezier) out from
// a point on the glyph, then a couple of curled-leaf blobs bud out along it,
// and maybe a blossom opens at the tip.
//
// Sprouts start growing glyph by glyph; shedding starts are staggered the same
// way, after which the greens wilt and the petals fall.
// ============================================================================

private data class Sprout(
    val base: Offset,     // point on the glyph, at the stem's root
    val control: Offset,  // bezier control point (the stem's bend)
    val tip: Offset,      // end of the stem
    val seed: Int,
    val grown: Double,    // growth progress (can exceed 1)
    val shed: Double,     // petal-fall progress (falling once positive)
    val blossom: Boolean,
    val sway: Double,
)

val stemColor = Color(0.30f, 0.55f, 0.25f)
val leafColors = listOf(Color(0.36f, 0.70f, 0.30f), Color(0.20f, 0.52f, 0.24f))
val blossomColors = listOf(Color(1f, 0.62f, 0.75f), Color(0.98f, 0.45f, 0.60f), Color(1f, 0.76f, 0.35f))

fun EffectDrawing.drawPlant() {
    /**
     * Whitespace-only glyphs are left out, so they get no stagger slot.
     */
    val lettered = glyphs.filter { gl -> gl.text.any { !it.isWhitespace() } }

    val growEnd = 0.70
    val growSpan = 0.45 - 0.04
    /**
     * Growth starts run from 0.04 for the first glyph to 0.45 for the last. With 5 glyphs that is
     * 0.41 / 4 = 0.1025 apart.
     */
    val stagger = if (lettered.size > 1) growSpan / (lettered.size - 1) else 0.0
    // Latest shed start, kept within [0.70, 0.84].
    val hold = maxOf(minOf(0.84, 0.97 - 0.8200000000000001 / duration), growEnd)
    val shedSpan = hold - growEnd
    val shedStagger = if (lettered.size > 1) shedSpan / (lettered.size - 1) else 0.0

    // ---- Build sprouts for each glyph that has started growing.
    val sprouts = ArrayList<Sprout>()
    lettered.forEachIndexed { gi, gl ->
        val t0 = progress - 0.04 - gi * stagger
        val grown = t0 * duration
        val shed = (progress - growEnd - gi * shedStagger) * duration
        if (grown > 0) {
            val count = if (noise(gi, 1) > 0.6) 2 else 1
            repeat(count) { si ->
                val seed = gi * 4 + si
                val spanX = gl.rect.width
                val spanY = gl.rect.height
                val rootX = gl.rect.left + spanX * (0.25 + noise(seed, 2) * 0.5)
                val rootY = gl.center.y - spanY * 0.08 * noise(seed, 3)   // at or just above the glyph's centre
                val base = EffectDrawing.offset(rootX, rootY)
                // A pair leans to opposite sides at 22–55 degrees. A single sprout leans anywhere
                // within ±55.
                val angle = if (count == 2) {
                    ((if (si == 0) -1 else 1) * 55) * (0.4 + noise(seed, 4) * 0.6)
                } else 55 * (noise(seed, 4) * 2 - 1)
                val len = height * (0.30 + noise(seed, 5) * 0.35)
                val rad = angle * PI / 180.0
                // Angle 0 points straight up, because screen y grows downward.
                val tip = EffectDrawing.offset(base.x + sin(rad) * len, base.y - cos(rad) * len)
                val bend = len * 0.30 * (noise(seed, 6) * 2 - 1)
                val control = EffectDrawing.offset(
                    (base.x + tip.x) / 2 + cos(rad) * bend,
                    (base.y + tip.y) / 2 + sin(rad) * bend
                )
                sprouts.add(
                    Sprout(
                        base = base, control = control, tip = tip, seed = seed,
                        grown = grown - si * 0.15, shed = shed,
                        blossom = noise(seed, 7) > 0.3,
                        sway = 3.0 * sin(seconds * 1.3 + seed),
                    )
                )
            }
        }
    }

    // ---- Draw sprouts: rooted stem, buds along it, optional blossom.
    sprouts.forEach { s ->
        if (s.grown <= 0) return@forEach
        val wilt = 1 - smoothstepRange(s.shed, 0.42, 0.8200000000000001)   // greens wither late
        if (wilt <= 0.01) return@forEach
        // The stem reaches full length at grown 1.2, inside the blossom's 1.02–1.52 opening.
        val growP = smoothstep(s.grown / 1.2)

        // Rotating about the base keeps the root on the glyph while the stem sways up to 3
        // degrees.
        scope.withTransform({ rotate(s.sway.toFloat(), pivot = s.base) }) {
            // stem — grows from the root toward the tip
            val stem = Path().apply {
                moveTo(s.base.x, s.base.y)
                quadraticBezierTo(s.control.x, s.control.y, s.tip.x, s.tip.y)
            }
            val measure = PathMeasure().apply { setPath(stem, false) }
            val part = Path()
            measure.getSegment(0f, measure.length * growP.toFloat(), part)
            drawPath(
                part,
                stemColor,
                alpha = wilt.toFloat(),
                style = Stroke(width = maxOf(1.0, height * 0.030).toFloat(), cap = StrokeCap.Round),
            )

            // buds — curled-leaf blobs along the stem while it grows
            val budStops = if (s.blossom) listOf(0.45, 0.72) else listOf(0.40, 0.65, 0.95)
            budStops.forEachIndexed { bi, u ->
                val bMorph = smoothstepRange(growP, u, minOf(u + 0.25, 1.0))
                if (bMorph <= 0.01) return@forEachIndexed
                val side = if (bi % 2 == 0) 1 else -1
                val size = height * (0.13 + noise(s.seed, bi + 8) * 0.06)
                // u is the bezier parameter, not the arc-length fraction used to cut the stem.
                val point = Offset(
                    (s.base.x * (1 - u) * (1 - u) + s.control.x * 2 * (1 - u) * u + s.tip.x * u * u).toFloat(),
                    (s.base.y * (1 - u) * (1 - u) + s.control.y * 2 * (1 - u) * u + s.tip.y * u * u).toFloat()
                )
                // local derivative, to set each bud along the stem
                val dx = 2 * (1 - u) * (s.control.x - s.base.x) + 2 * u * (s.tip.x - s.control.x)
                val dy = 2 * (1 - u) * (s.control.y - s.base.y) + 2 * u * (s.tip.y - s.control.y)
                // Tangent direction plus 50 degrees, alternating sides bud by bud.
                val budAngle = atan2(dy, dx) * 180 / PI + side * 50
                withTransform({
                    translate(point.x, point.y)
                    rotate(budAngle.toFloat(), pivot = Offset.Zero)
                }) {
                    val length = size * bMorph
                    val half = size * 0.45 * bMorph
                    val blob = Path().apply {
                        moveTo(0f, 0f)
                        quadraticBezierTo((length * 0.5).toFloat(), (-half).toFloat(), length.toFloat(), 0f)
                        quadraticBezierTo((length * 0.5).toFloat(), half.toFloat(), 0f, 0f)
                    }
                    drawPath(blob, leafColors[(s.seed + bi) % 2], alpha = wilt.toFloat())
                }
            }

            // blossom at the tip — opens late, then petals ride the shed
            if (s.blossom) {
                val bloom = smoothstepRange(s.grown, 1.02, 1.52)
                // Attached petals fade over the first 0.10 of shed. The falling copies below start
                // at shed > 0, so both show briefly.
                val attach = 1 - smoothstepRange(s.shed, 0.0, 0.10)   // petals held first
                val petal = height * (0.08 + noise(s.seed, 12) * 0.05)
                val color = blossomColors[s.seed % 3]
                if (bloom > 0.01) {
                    // The glow peaks at bloom 0.70 and dims as petals detach.
                    val pp = gaussian((bloom - 0.70) / 0.35) * attach
                    if (pp > 0.02) drawGlow(color, s.tip, petal * 2.6, pp * 0.45 * wilt)
                    withTransform({
                        translate(s.tip.x, s.tip.y)
                        rotate((72 * noise(s.seed, 13)).toFloat(), pivot = Offset.Zero)
                    }) {
                        if (attach > 0.01) {
                            repeat(5) { pi ->
                                withTransform({ rotate((pi * 72).toFloat(), pivot = Offset.Zero) }) {
                                    drawOval(color, 0.0, -petal * 0.32 * bloom, petal * bloom, petal * 0.64 * bloom, attach * wilt)
                                }
                            }
                        }
                        val core = petal * 0.5 * bloom
                        drawOval(Color(0.98f, 0.82f, 0.30f), -core / 2, -core / 2, core, core, wilt)
                    }
                }
            }
        }
    }
    drawAll()

    // ---- Glyph tint as each glyph starts sprouting, then drifting petals ----
    lettered.forEachIndexed { gi, gl ->
        val t0 = progress - 0.04 - gi * stagger
        val vis = t0 * duration
        // The tint lift rises to 0.55 at 0.3 into growth and is back to zero by 0.6.
        if (vis > 0 && vis < 0.6) {
            val lift = sin(vis * PI / 0.6) * 0.55
            drawSolidGlyph(gl, leafColors[0], lift)
        }
    }
    /**
     * Falling petals exist only while shed is in (0, 0.70) and fade out from 0.28 to 0.70.
     */
    sprouts.filter { it.blossom && it.shed > 0 && it.shed < 0.70 }.forEach { s ->
        val shedP = s.shed
        val petal = height * (0.08 + noise(s.seed, 12) * 0.05)
        val alpha = 1 - smoothstepRange(shedP, 0.70 - 0.42, 0.70)
        repeat(5) { pi ->
            val drift = EffectDrawing.offset(
                s.tip.x + (noise(s.seed * 5 + pi, 14) - 0.5) * height * 0.30 * shedP + sin(shedP * 6 + pi) * height * 0.05,
                s.tip.y + height * 0.50 * shedP * (0.6 + noise(s.seed * 5 + pi, 15) * 0.8)
            )
            scope.withTransform({
                translate(drift.x, drift.y)
                rotate((72 * pi + 200 * shedP).toFloat(), pivot = Offset.Zero)
            }) {
                drawOval(blossomColors[s.seed % 3], 0.0, -petal * 0.32, petal, petal * 0.64, alpha)
            }
        }
    }
}
