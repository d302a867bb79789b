/*
 * Draws one animation frame of a named text effect over already laid-out glyphs. `invoke` reads
 * the shared progress state on each call and draws the plain content unless the effect is on,
 * glyphs exist and progress lies strictly between 0 and 1. Otherwise it wraps the scope, glyphs,
 * style, progress and size in an `EffectDrawing`, which every branch draws through. Most names
 * hand off to separate routines. "chiming", "hopping" and "waltzing" compute per-glyph timing
 * inline from progress and duration, then draw glyph bodies, color overlays and extra shapes in a
 * fixed order so later layers sit on top. Unknown names fall through to `eff.drawAll()`.
 */
package com.dalbenex.eltatec.utils

import androidx.compose.runtime.MutableDoubleState
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.StrokeJoin
import androidx.compose.ui.graphics.drawscope.ContentDrawScope
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.text.TextStyle
import kotlin.math.PI
import kotlin.math.abs
import kotlin.math.cos
import kotlin.math.exp
import kotlin.math.max
import kotlin.math.min
import kotlin.math.pow
import kotlin.math.sin

/**
 * Draws one frame of an expressive text effect. Outside the running progress
 * (or when the effect is off or has no glyphs) the plain content is drawn.
 */
internal class ExpressiveTextEffectDrawer(
    private val effectGlyphs: EffectGlyphs?,
    private val effectEnabled: Boolean,
    private val textStyle: TextStyle,
    private val effectSize: Double,
    private val effectName: String,
    private val progressState: MutableDoubleState,
) : ((ContentDrawScope) -> Unit) {

    /**
     * The value is read from a Compose `MutableDoubleState` during drawing, so a change in
     * progress makes the frame draw again.
     */
    override fun invoke(scope: ContentDrawScope) {
        val glyphs = effectGlyphs
        // Both ends are excluded, so at exactly 0.0 or 1.0 only the plain content appears. A null
        // `effectGlyphs` takes the same path.
        if (!effectEnabled || progressState.doubleValue <= 0.0 || progressState.doubleValue >= 1.0 || glyphs == null) {
            scope.drawContent()
            return
        }
        val progress = progressState.doubleValue
        val eff = EffectDrawing(scope, glyphs, textStyle, progress, effectSize)
        when (effectName) {
            "kaiju" -> drawWaveLayers(eff)
            "fireworks" -> drawSparkles(eff)
            "flowering" -> eff.drawGrowingText(false)
            "leafing" -> eff.drawGrowingText(true)
            "haunting" -> drawHeartPulse(eff)
            "blooming" -> eff.drawPlant()
            "chiming" -> {
                // Letters swing one after another; every second letter releases a rising note.
                val rippleDur = min(2.2 / eff.duration, 0.8)
                // `rippleDur` is the share of progress one letter's swing takes, capped at 0.8;
                // what remains of about 0.91 is spread over the letters. Example: duration 4 gives
                // 0.55, a gap of 0.36, and with 5 glyphs a stagger of 0.09.
                val gapTime = 0.9099999999999999 - rippleDur
                // A single glyph gets no stagger, which avoids dividing by zero.
                val stagger = if (eff.glyphs.size > 1) gapTime / (eff.glyphs.size - 1) else 0.0
                val sparkles = ArrayList<Pair<Offset, Double>>()
                for ((i, g) in eff.glyphs.withIndex()) {
                    // Before a letter's turn `gProgress` is negative, so `t` is negative, `env`
                    // stays 0 and the letter is drawn upright with no tint.
                    val gProgress = eff.progress - 0.04 - i * stagger
                    val t = eff.duration * gProgress
                    // The pivot sits 10% of the text height above the glyph top, so the letter
                    // swings from a point above it.
                    val offset = EffectDrawing.offset(g.center.x.toDouble(), g.rect.top - eff.height * 0.1)
                    val wave = sin(8.79645943005142 * t)
                    var env = 0.0
                    if (t > 0.0) {
                        // Decaying swing that fades out between 1.32s and 2.2s.
                        val fadeIn = smoothstepRange(t, 0.0, 0.08)
                        val fadeOut = 1 - smoothstepRange(t, 1.32, 2.2)
                        // The swing decays with a 0.8 s time constant, ramps in over the first
                        // 0.08 s and is fully gone at 2.2 s.
                        env = exp(-t / 0.8) * fadeIn * fadeOut
                    }
                    // The tilt never exceeds 16 degrees either way, and its sign follows the sine
                    // wave.
                    val angleDeg = -16 * env * wave
                    eff.drawGlyph(g, angle = angleDeg, pivot = offset)
                    // The tint alpha follows abs(wave), so it is strongest at the ends of each
                    // swing and fades with the envelope.
                    eff.drawSolidGlyph(
                        g, SoftNoteColor, abs(wave) * (env * 0.8), angle = angleDeg, pivot = offset
                    )
                    // Only even-indexed letters emit a note, and only during the first 1.2 s of
                    // their own swing.
                    if (i % 2 == 0 && t > 0.0 && t < 1.2) {
                        val runProgress = t / 1.2
                        // The note wobbles sideways by up to 30% of the text height and rises 80%
                        // of the height over its 1.2 s life.
                        val p = EffectDrawing.offset(
                            sin(3.0 * t) * (eff.height * 0.3) + g.center.x,
                            g.rect.top - eff.height * 0.2 - eff.height * 0.8 * runProgress
                        )
                        val life = pulse(runProgress, 0.0, 0.15, 0.6, 1.0)
                        sparkles.add(p to life)
                    }
                }
                // Notes are collected first and drawn after every letter, so they are never
                // covered by a later glyph.
                for ((sp, life) in sparkles) {
                    eff.drawShape("note", sp, eff.height * 0.3, SoftNoteColor, life, 0.0)
                }
            }
            "hopping" -> {
                // A small figure hops from letter to letter; letters dip when it lands
                // and flash red, then the figure jumps off after the last letter.
                val bounceGlyphs = eff.glyphs.filter { !it.text.all(Char::isWhitespace) }
                // Whitespace-only glyphs never become hop targets. They are still drawn plainly
                // below, because they are missing from `letterIndexByGlyph`.
                val letters = bounceGlyphs.map { g ->
                    val baselineY = eff.model.layout.getLineBaseline(g.line)
                    // The height is the baseline minus the smallest outline y, plus 6.5% of the
                    // em. A glyph with no outline points falls back to 68% of its ascent.
                    val bottom = g.outline.minOfOrNull { p -> p.y }
                    val height = if (bottom == null) {
                        g.ascent * 0.68f
                    } else {
                        (baselineY - bottom) + g.em * 0.13f * 0.5f
                    }
                    // The figure's foot anchor is the glyph's horizontal center on its line
                    // baseline.
                    HopLetter(g, Offset(g.rect.center.x, baselineY), height.toDouble())
                }
                // With no letters there is nothing to hop on, and later code indexes `hops[0]`, so
                // everything is drawn unchanged and the frame ends.
                if (letters.isEmpty()) {
                    eff.drawAll()
                    return
                }
                // The tallest letter sets the choreography's scale and, further down, the figure's
                // size.
                val tallest = letters.maxOf { it.height.toDouble() }
                val c = HopChoreography(letters, tallest, eff.duration)
                val letterCount = letters.size
                val time = eff.seconds
                val hops = c.hops
                val danceEnd = c.danceEnd
                val bellyEnd = c.bellyEnd
                val finale = c.finale

                // Per-letter vertical offsets for this frame.
                val offsets = ArrayList<Double>(letterCount)
                for (index in 0 until letterCount) {
                    // Only the first hop landing on a letter drives its dip. A letter never landed
                    // on keeps a dip of 0.
                    val bounceHop = hops.firstOrNull { it.to == index }
                    val dip = if (bounceHop == null) {
                        0.0
                    } else {
                        val landing = bounceHop.landing
                        // The first letter takes a deeper hit (0.5 rather than 0.28), but only
                        // when there is more than one hop.
                        val isFirst = index == 0 && hops.size > 1
                        val jumpOut = hops.firstOrNull { it.from == index }
                        // The last letter has no outgoing hop, so `bellyEnd` and `danceEnd` stand
                        // in for its takeoff and crouch times.
                        val nextTakeoff = jumpOut?.takeoff ?: bellyEnd
                        val gripEnd = jumpOut?.crouch ?: danceEnd
                        val dipDepth = if (isFirst) 0.5 else 0.28
                        val dampLanding = HoppingEffect.dampedCosine(time - landing, 0.30, 0.16)
                        var ph = dipDepth * dampLanding
                        // While the figure stands on the letter, the letter stays pressed by 0.05,
                        // rising to 0.13 as the figure crouches for the next jump.
                        if (time >= landing && time < nextTakeoff) {
                            val bf = smoothstepRange(time, gripEnd, gripEnd + (nextTakeoff - gripEnd) * 0.65)
                            ph += bf * 0.08 + 0.05
                        }
                        // After takeoff the letter rebounds with a smaller damped cosine, scaled
                        // by 0.1.
                        if (time >= nextTakeoff) {
                            ph -= HoppingEffect.dampedCosine(time - nextTakeoff, 0.26, 0.12) * 0.1
                        }
                        ph
                    }
                    // The dip is scaled to 30% of the letter's height. Example: a dip of 0.5 on a
                    // 40-unit letter gives an offset of 6.
                    offsets.add(dip * letters[index].height.toDouble() * 0.3)
                }

                // `rise` eases in over the first 0.3 s and back out over the last 10% of progress,
                // so dimming of unreached letters never pops.
                val rise = smoothstepRange(time, 0.0, 0.30) *
                        (1 - smoothstepRange(eff.progress, 0.9, 1.0))

                // Glyphs serve as map keys, which lets the loop below tell hop letters from
                // skipped whitespace.
                val letterIndexByGlyph = letters.withIndex().associate { (i, hl) -> hl.glyph to i }

                // Letters not yet reached are faded while the effect is running.
                for (g in eff.glyphs) {
                    val index = letterIndexByGlyph[g]
                    if (index == null) {
                        eff.drawGlyph(g)
                        continue
                    }
                    val hop = hops.firstOrNull { it.to == index }
                    // Letters with no landing hop count as fully risen. Others brighten over 0.12
                    // s after the figure lands on them.
                    val risen = if (hop == null) 1.0 else smoothstepRange(time, hop.landing, hop.landing + 0.12)
                    // Example: an unreached letter with `rise` at 1 is drawn at alpha 0.38.
                    val hiddenAlpha = 1 - (1 - risen) * (0.62 * rise)
                    eff.drawGlyph(
                        g,
                        y = offsets[index],
                        alpha = hiddenAlpha,
                    )
                }

                // Red flash on each letter once the figure lands on it.
                for ((i, hl) in letters.withIndex()) {
                    val g = hl.glyph
                    val hit = hops.firstOrNull { it.to == i }
                    // The flash starts at landing and decays exponentially, more slowly on the
                    // first letter. Every flash is faded out between 0.3 s before and 0.2 s after
                    // `finale`.
                    val flashRate = if (hit == null || !(time >= hit.landing)) {
                        0.0
                    } else {
                        val decay = if (i == 0) 0.55 else 0.35
                        (exp(-(time - hit.landing) / decay) *
                                (1 - smoothstepRange(time, finale - 0.3, finale + 0.2)))
                    }
                    eff.drawSolidGlyph(g, HoppingEffect.red, flashRate, y = offsets[i])
                }

                // Position and pose of the figure for this frame.
                val actor = run {
                    // After `finale` there is no figure. The `?: return` after this block ends the
                    // frame once the letters are drawn.
                    if (time >= finale) return@run null
                    val first = hops[0]
                    // Before the first takeoff the figure stays at `startFoot`: it grows in until
                    // `first.crouch`, then settles from standing into a crouch.
                    if (time < first.takeoff) {
                        // Grows in, then crouches before the first jump.
                        val grow = if (time < first.crouch) {
                            val swell = HoppingEffect.dampedCosine(time, 0.34, 0.09)
                            1.0 - (1.0 - smoothstep(time / first.crouch)) * swell
                        } else {
                            1.0
                        }
                        val settle = smoothstepRange(time, first.crouch, first.crouch + (first.takeoff - first.crouch) * 0.65)
                        val waiting = HopPoses.stand.lerp(HopPoses.crouch, settle)
                        return@run HopChoreography.Actor(c.startFoot, waiting, grow)
                    }
                    // Hops are scanned in order. Hops not yet started are skipped, the hop in
                    // flight returns an airborne actor, and a landed hop returns while `time` is
                    // before the next takeoff.
                    for ((i, hop) in hops.withIndex()) {
                        val nextEdge = hops.getOrNull(i + 1)
                        if (time < hop.takeoff) continue
                        if (time < hop.landing) {
                            // In the air: parabolic arc between the two letters.
                            val firstHit = hop.to == 0 && hops.size > 1
                            val raw = (time - hop.takeoff) / (hop.landing - hop.takeoff)
                            val lean = if (firstHit) 0.75 else 0.45
                            // The easing keeps both ends fixed but changes speed: its slope is
                            // 1+lean at takeoff and landing and 1-lean at mid-arc, so the figure
                            // hangs near the top. Example: raw 0.25 with lean 0.45 gives about
                            // 0.32.
                            val output = raw + sin(2 * PI * raw) * (lean / (2 * PI))
                            val fromFoot = c.footAt(letters, offsets, hop.from)
                            val toFoot = c.footAt(letters, offsets, hop.to)
                            val sa = HopPoses.poseAt(output).copy(
                                spin = sin(PI * output) * -0.3,
                                squash = abs(1 - 2 * output) * 0.22 + 1,
                            )
                            val wx = (toFoot.x - fromFoot.x) * output + fromFoot.x
                            // The term (1-o)·4o·height peaks at exactly `hop.height` when o is
                            // 0.5. It is subtracted because canvas y grows downward.
                            val wy = (toFoot.y - fromFoot.y) * output + fromFoot.y -
                                    (1 - output) * (hop.height * 4 * output)
                            return@run HopChoreography.Actor(Offset(wx.toFloat(), wy.toFloat()), sa)
                        }
                        // On the last hop, once `bellyEnd` is reached, control leaves the loop for
                        // the final jump.
                        if (nextEdge == null && time >= bellyEnd) break
                        // Landed: recover from the landing, then crouch for the next jump.
                        val settleEnd = nextEdge?.crouch ?: danceEnd
                        val leapMark = nextEdge?.takeoff ?: bellyEnd
                        // When `time` has passed `leapMark`, the loop moves on to the next hop.
                        if (time < leapMark) {
                            var pose = HopPoses.land.lerp(HopPoses.stand, smoothstepRange(time, hop.landing, settleEnd))
                            if (nextEdge == null) {
                                // Only on the last letter is the ta-da pose blended in, over 0.35
                                // s from `taDaStart`, and blended out over the 0.25 s before
                                // `danceEnd`.
                                val lead = pulse(time, c.taDaStart, c.taDaStart + 0.35, danceEnd - 0.25, danceEnd)
                                pose = pose.lerp(HopPoses.taDa, lead)
                            }
                            val ready = smoothstepRange(time, settleEnd, settleEnd + (leapMark - settleEnd) * 0.65)
                            pose = pose.lerp(HopPoses.crouch, ready)
                            // `reset` is clamped at zero, so the landing bounce only compresses
                            // the figure and never stretches it.
                            val reset = max(0.0, HoppingEffect.dampedCosine(time - hop.landing, 0.26, 0.08))
                            val at = c.footAt(letters, offsets, hop.to)
                            return@run HopChoreography.Actor(
                                at,
                                pose.copy(squash = 1 - reset * 0.3 - ready * 0.06),
                            )
                        }
                    }
                    // Final jump away from the last letter, fading out.
                    val flightAmount = smoothstep((time - bellyEnd) / (finale - bellyEnd))
                    val lastFoot = c.footAt(letters, offsets, hops.last().to)
                    val pose = HopPoses.poseAt(min(flightAmount * 0.9, 0.45)).copy(
                        spin = flightAmount * -0.25,
                        squash = 1 + flightAmount * 0.25,
                    )
                    // During the exit the figure rises 1.3 letter heights and drifts left by half
                    // a letter height. It also shrinks to 45% size and fades out from 40% of the
                    // flight onward.
                    val boostStartY = (lastFoot.y - c.letterHeight * 1.3 * flightAmount).toFloat()
                    val boostX = (lastFoot.x - 0.5 * c.letterHeight * flightAmount).toFloat()
                    HopChoreography.Actor(
                        Offset(boostX, boostStartY),
                        pose,
                        1 - flightAmount * 0.55,
                        1 - smoothstepRange(flightAmount, 0.4, 1.0),
                    )
                } ?: return

                // The figure stands 1.45 times the tallest letter, converted through the pose's
                // `standingHeight`.
                val heightInYds = tallest * 1.45 / HopPoses.standingHeight
                val scale = actor.grow * heightInYds
                val fig = HopFigure(actor.pose)
                val foot = actor.foot
                val alpha = actor.opacity.toFloat().coerceIn(0f, 1f)

                val canvasScope = eff.scope
                // The stroke is at least 1.2 density units wide, or 5.2% of the figure scale when
                // that is larger.
                val outline = max(canvasScope.density * 1.2, 0.052 * scale).toFloat()
                val stroke = Stroke(width = outline, cap = StrokeCap.Round, join = StrokeJoin.Round)

                // Blue limbs behind, then spine, head and eyes, then red limbs in front.
                canvasScope.drawHoppingEffect(alpha, stroke, outline, foot, scale, fig.blueLeg, HoppingEffect.blue, false)
                canvasScope.drawHoppingEffect(alpha, stroke, outline, foot, scale, fig.blueArm, HoppingEffect.blue, true)
                val spineXy = ArrayList<Offset>()
                for (point in fig.spine) spineXy.add(foot.toCanvasOffset(scale, point))
                canvasScope.drawPath(buildSmoothPath(spineXy), eff.ink, alpha, stroke)
                val headRadius = (0.21 * scale).toFloat()
                val headGp = foot.toCanvasOffset(scale, fig.head)
                canvasScope.drawCircle(eff.ink, headRadius, headGp, alpha, Stroke(outline))
                val headPitch = fig.headAngle
                val pupilRadius = max(canvasScope.density * 0.9f, headRadius * 0.13f)
                for (side in listOf(-0.55, 0.55)) {
                    // Eyes turned away from the viewer are hidden.
                    val nearness = (cos(fig.yaw + side) * 3.0).coerceIn(0.0, 1.0)
                    if (nearness <= 0.0) continue
                    // Eye offset from the head center, rotated by the head angle.
                    val nx = sin(fig.yaw + side) * headRadius * 0.6
                    val ny = headRadius * 0.12
                    // The eye offset (nx, ny) is rotated by `headPitch` about the head center.
                    // Because `ny` is subtracted, the eyes sit slightly above that center.
                    val eyeX = (cos(headPitch) * nx + headGp.x - sin(headPitch) * ny).toFloat()
                    val eyeY = (headGp.y - sin(headPitch) * nx - cos(headPitch) * ny).toFloat()
                    canvasScope.drawCircle(eff.ink, pupilRadius, Offset(eyeX, eyeY), (alpha * nearness).toFloat())
                }
                canvasScope.drawHoppingEffect(alpha, stroke, outline, foot, scale, fig.redLeg, HoppingEffect.red, false)
                canvasScope.drawHoppingEffect(alpha, stroke, outline, foot, scale, fig.redArm, HoppingEffect.red, true)
            }
            "butterfly" -> drawButterflies(eff)
            "outbreak" -> drawOutbreak(eff)
            "twinkling" -> drawLamps(eff)
            "pollinating" -> drawWave(eff)
            "waltzing" -> {
                // Letters of each line turn in pairs, one pair after another; single
                // letters get the sparkle color and each turning group a sparkle.
                val blue = Color(0.3f, 0.52f, 0.95f)
                val pink = Color(0.95f, 0.32f, 0.5f)
                val lineGlyphs = eff.glyphs.groupBy { it.line }.values
                // Letters pair up only within a line, so a line with an odd count ends in a single
                // letter that turns alone.
                val groups = lineGlyphs.flatMap { it.chunked(2) }
                val turnDuration = min(2.0 / eff.duration, 0.8)
                val waltzGap = 0.1 * turnDuration
                // Turns are spread so the last group ends at 1 - `waltzGap`. Example: duration 4
                // gives a turn of 0.5, a gap of 0.05 and, for 5 groups, a stagger of 0.1, so the
                // last group turns from 0.45 to 0.95.
                val turnStagger = if (groups.size > 1) (1 - 2 * waltzGap - turnDuration) / (groups.size - 1) else 0.0
                val dancers = ArrayList<Dancer>()
                val sparkles = ArrayList<Triple<Offset, Double, Double>>()
                for ((i, group) in groups.withIndex()) {
                    // Clamping keeps groups before or after their turn at rest, since an envelope
                    // of 0 removes lift, tilt and color.
                    val normalizedTime = ((eff.progress - waltzGap - i * turnStagger) / turnDuration).coerceIn(0.0, 1.0)
                    val envelope = sin(normalizedTime * PI)
                    val pivotX = group.map { glyph -> glyph.center.x }.average()
                    val pivotY = group.map { glyph -> glyph.center.y }.average()
                    // Each group makes one full turn, eased at both ends by smoothstep.
                    val turn = smoothstep(normalizedTime) * (2 * PI)
                    val lift = eff.height * 0.12 * envelope * envelope
                    for ((memberIndex, g) in group.withIndex()) {
                        val spin = 1 - envelope * 0.25
                        // The arm shrinks by up to 25% at mid-turn. At the start and end of a turn
                        // the sway is zero, so letters return exactly to rest.
                        val armRadius = (g.center.x - pivotX) * spin
                        val swayX = pivotX + cos(turn) * armRadius - g.center.x
                        // The vertical part of the orbit is half as wide as the horizontal, which
                        // gives a flattened ellipse, and the lift raises the whole group.
                        val swayY = sin(turn) * armRadius * 0.5 - lift
                        val angle = 8 * envelope
                        val base = if (group.size == 1) sparkleColor else if (memberIndex == 0) blue else pink
                        dancers += Dancer(g, swayX, swayY, angle, base, envelope.pow(1.5))
                    }
                    // The sparkle strength peaks halfway through a turn and is dropped when below
                    // 0.02.
                    val pause = gaussian((normalizedTime - 0.5) / 0.22)
                    if (normalizedTime > 0.0 && normalizedTime < 1.0 && pause > 0.02) {
                        val gp = EffectDrawing.offset(
                            eff.height * 0.2 + pivotX,
                            pivotY - lift - eff.height * 0.42
                        )
                        sparkles.add(Triple(gp, pause, turn * 180 / PI))
                    }
                }
                // Sorting by ascending `dy` draws higher-lifted letters first, so letters lower on
                // screen overlap them.
                dancers.sortBy { it.dy }
                // All glyph bodies first, then all color fills on top.
                for (d in dancers) {
                    eff.drawGlyph(d.glyph, x = d.dx, y = d.dy, angle = d.angle)
                }
                for (d in dancers) {
                    // The fill alpha follows envelope^1.5, up to 0.9, so color appears mainly
                    // around mid-turn.
                    eff.drawSolidGlyph(d.glyph, d.color, alpha = d.warmth * 0.9, x = d.dx, y = d.dy, angle = d.angle)
                }
                // A sparkle's size ranges from 50% to 100% of 0.26 text heights with its strength,
                // and it rotates with the turn in degrees.
                for ((sp, life, angleDeg) in sparkles) {
                    eff.drawShape(
                        "sparkle",
                        sp,
                        (life * 0.5 + 0.5) * (eff.height * 0.26),
                        sparkleColor,
                        life,
                        angleDeg,
                    )
                }
            }
            else -> eff.drawAll()
        }
    }
}
