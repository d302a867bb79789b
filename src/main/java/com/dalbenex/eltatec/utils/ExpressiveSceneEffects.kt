/*
 * Draws three animated text effects onto an EffectDrawing: firework bursts that pop and tint
 * nearby glyphs, two white wave layers that hop across the text and make glyphs wobble, and an
 * outbreak scene where stick-figure runners and a chaser cross the text lines, staining glyphs,
 * leaving marks and lit by a siren. Each effect rebuilds its state every frame from
 * drawing.progress, seconds and duration, with noise(index, channel) giving per-item variation
 * instead of stored state. Drawing order matters: sparkles draw glyphs under the bursts, waves
 * draw layers under the glyphs, and the outbreak stacks glyphs, tints, marks, figures and then the
 * beacon. The outbreak joins all lines into one track through Leg offsets, and findPlace maps a
 * track distance back to a baseline point as a Place.
 */
package com.dalbenex.eltatec.utils

import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.BlendMode
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.ClipOp
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Paint
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.StrokeJoin
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.drawscope.clipPath
import androidx.compose.ui.graphics.drawscope.withTransform
import kotlin.math.PI
import kotlin.math.abs
import kotlin.math.ceil
import kotlin.math.cos
import kotlin.math.exp
import kotlin.math.hypot
import kotlin.math.max
import kotlin.math.min
import kotlin.math.pow
import kotlin.math.sin
import kotlin.math.tanh

/**
 * center is where the burst opens, launch where its rocket trail starts, time is in seconds, size
 * scales reach and stroke width, color indexes the colors list and seed separates per-spark noise.
 */
private data class Burst(val center: Offset, val launch: Offset, val time: Double, val size: Double, val sparks: Int, val color: Int, val seed: Int)

fun drawSparkles(drawing: EffectDrawing) {
    val colors = listOf(Color(1f, .8f, .3f), Color(1f, .3f, .68f), Color(.3f, .82f, 1f), Color(.62f, .45f, 1f))
    /**
     * About 1.5 bursts per glyph, clamped to 14..40; 10 glyphs give 15, 4 glyphs give 14.
     */
    val burstCount = (drawing.glyphs.size * 1.5).toInt().coerceIn(14, 40)
    /**
     * minTime and maxTime are fractions of the duration that leave room for the 0.6 s rocket
     * before the first burst and the 1.3 s sparks after the last; for a 4 s duration minTime is
     * .18, maxTime .67 and lateMin .55.
     */
    val minTime = minOf(0.6 / drawing.duration, 0.15) + 0.03
    val maxTime = .97 - minOf(1.3 / drawing.duration, .30)
    val lateMin = maxOf(maxTime - 0.12, minTime)
    val bursts = (0 until burstCount).map { index ->
        val x = drawing.bounds.left - drawing.height * .30 + noise(index, 1) * (drawing.height * .60 + (drawing.bounds.right - drawing.bounds.left))
        // y runs from .60 height above the top over the bounds height less .40 height; a text
        // shorter than that gives a zero range and every burst sits at the top row.
        val y = drawing.bounds.top - drawing.height * .60 + noise(index, 2) * maxOf(drawing.bounds.bottom - drawing.bounds.top - drawing.height * .40, 0.0)
        // The last 30% of indices land in the late window [lateMin, maxTime] and the rest in
        // [minTime, lateMin]; with 14 bursts, 4 are late.
        val time = if (index >= burstCount - (burstCount * .30).toInt()) lateMin + noise(index, 3) * (maxTime - lateMin) else minTime + noise(index, 3) * (lateMin - minTime)
        val size = .7 + noise(index, 5) * .8
        // The rocket launches .60 height below the bounds with up to half a height of sideways
        // drift, and the spark count grows with size from 14 at .7 to 26 at 1.5.
        Burst(
            EffectDrawing.offset(x, y),
            EffectDrawing.offset(x + (noise(index, 4) - .5) * drawing.height, drawing.bounds.bottom + drawing.height * .60),
            drawing.duration * time,
            size,
            14 + ((size - .7) * 12 / .8).toInt(),
            index % 4,
            index
        )
    }
    /**
     * Every glyph sums the effect of all bursts that have already opened.
     */
    drawing.glyphs.forEach { glyph ->
        var light = 0.0
        var color = 0
        var tremble = 0.0
        var pop = 0.0
        for (burst in bursts) {
            val age = drawing.seconds - burst.time
            if (age <= 0) continue
            val dx = (glyph.center.x - burst.center.x) / drawing.height
            // Gaussian falloff of the distance in line heights, divided by 1.5 times the burst
            // size.
            val near = gaussian(hypot(dx, (glyph.center.y - burst.center.y) / drawing.height) / (burst.size * 1.5))
            // For .45 s after opening, a half-sine beat lifts glyphs (max, so overlapping bursts
            // do not stack) and tanh(dx) tilts glyphs on the left and right of the burst in
            // opposite directions.
            if (age < .45) {
                val beat = sin(PI * age / .45) * near
                pop = maxOf(pop, beat)
                tremble += tanh(dx) * (6 * beat)
            }
            // The glow decays with a .9 s time constant, and the strongest burst sets both
            // brightness and color.
            val strength = exp(-age / .9) * near
            if (strength > light) {
                light = strength
                color = burst.color
            }
        }
        // Negative y moves up, by at most .12 line height.
        val jump = (-drawing.height * .12) * pop
        drawing.drawGlyph(glyph, y = jump, angle = tremble)
        // The colored overlay fades out over the last 12% of progress.
        val fade = 1 - smoothstepRange(drawing.progress, .88, 1.0)
        drawing.drawSolidGlyph(glyph, colors[color], alpha = (light * .9) * fade, y = jump, angle = tremble)
    }
    bursts.forEach { burst ->
        val age = drawing.seconds - burst.time
        val color = colors[burst.color]
        // rocket trail rising towards the burst center
        if (age < 0 && age > -.6) {
            // Maps age -.6..0 to travel 0..1.
            val travel = age / .6 + 1
            val appear = smoothstepRange(travel, 0.0, .2)
            // The tail starts .18 behind the head; burstPosition clamps it, so early on the tail
            // is pinned at the launch point.
            drawing.drawStroke(colors[0], burstPosition(burst, travel - .18), burstPosition(burst, travel), drawing.height * .04, .7 * appear)
            val head = burstPosition(burst, travel)
            drawing.drawOval(colors[0], head.x - drawing.height * .045, head.y - drawing.height * .045, drawing.height * .09, drawing.height * .09, appear)
        }
        // Flash and sparks exist only in the 1.3 s after the burst opens.
        if (!(age > 0 && age < 1.3)) return@forEach
        val flash = gaussian(age / .15)
        if (flash > .02) drawing.drawGlow(color, burst.center, burst.size * (drawing.height * 1.2), flash * .55)
        // Sparks stay fully opaque until .52 s and reach zero at 1.3 s.
        val alpha = 1 - smoothstepRange(age, .52, 1.3)
        repeat(burst.sparks) { spark ->
            val angle = (spark + noise(burst.seed * 26 + spark, 7) * .4) * 2 * PI / burst.sparks
            // Spark reach is .75 to 1.25 times 1.5 times the size, in line heights.
            val target = drawing.height * ((.75 + noise(burst.seed * 26 + spark, 8) * .5) * (burst.size * 1.5))
            // Each spark is a streak from where it was .08 s earlier to where it is now.
            drawing.drawStroke(color, sparkPosition(drawing, burst, angle, target, maxOf(age - .08, 0.0)), sparkPosition(drawing, burst, angle, target, age), burst.size * (drawing.height * .05), alpha)
        }
    }
}

private fun burstPosition(burst: Burst, progress: Double): Offset {
    // Quadratic ease-out; progress .5 gives .75. The clamp lets callers pass travel - .18 below
    // zero.
    val eased = 1 - (1 - progress.coerceIn(0.0, 1.0)).pow(2.0)
    return EffectDrawing.offset(
        burst.launch.x + (burst.center.x - burst.launch.x) * eased,
        burst.launch.y + (burst.center.y - burst.launch.y) * eased
    )
}

private fun sparkPosition(drawing: EffectDrawing, burst: Burst, angle: Double, target: Double, age: Double): Offset {
    // eased approaches 1/2.5 = .4, so sparks stop near .4 of target (about .367 at age 1), while
    // the y term adds a .5*height*age² fall.
    val eased = (1 - exp(-2.5 * age)) / 2.5
    return EffectDrawing.offset(
        cos(angle) * target * eased + burst.center.x,
        drawing.height * .5 * age * age + (sin(angle) * target * eased + burst.center.y)
    )
}

fun drawWaveLayers(drawing: EffectDrawing) {
    // Every wave shape is drawn in unit coordinates scaled by this size of three line heights.
    val waveSize = drawing.height * 3
    // Landing spots are .75 wave apart, starting .30 wave left of the bounds.
    val delay = .75 * waveSize
    val start = drawing.bounds.left - waveSize * .30
    // Enough spots to pass .30 wave beyond the right edge, at least 2; bounds 10h wide give a span
    // of 11.8h over 2.25h steps, so 6.
    val count = maxOf(ceil((drawing.bounds.right + waveSize * .30 - start) / delay).toInt(), 2)
    // .72 of the progress is shared among the hops, and each hop moves during .8 of its slot.
    val spread = .9 * .8 / count
    val appear = pulse(drawing.progress, 0.0, .08, .92, 1.0)
    with(drawing.scope) {
        // Outer layer so the DstIn gradients below mask only the waves; restored at the end of
        // this block.
        drawContext.canvas.saveLayer(drawing.area, Paint())
        repeat(2) { edge ->
            var arrive = 0.0
            // Layer 0 starts at start and lands on even spots, layer 1 starts one delay earlier
            // and lands on odd spots.
            val originalX = start + (if (edge == 0) 0 else -1) * delay
            var goal = originalX
            // each layer hops every second landing spot, the two layers interleaved
            for (landing in (if (edge == 0) 2 else 1)..count step 2) {
                // Hop progress: hop n starts at .08 + (n-1)*spread and lasts .8*spread.
                val local = (drawing.progress - .08 - (landing - 1) * spread) / (.8 * spread)
                // Finished hops move the goal to their landing spot and the loop checks the next
                // one.
                if (local >= 1) {
                    goal = start + landing * delay
                    continue
                }
                // A hop in motion glides from two spots back and lifts the wave by sin(local^1.6
                // π), which peaks at local ≈ .65.
                if (local > 0) {
                    val previous = start + (landing - 2) * delay
                    goal = previous + smoothstep(local) * (start + landing * delay - previous)
                    arrive = sin(local.pow(1.6) * PI)
                }
                // Stops at the first unfinished hop; later hops start later, so none of them is
                // under way.
                break
            }
            // The wave rises by up to .45 of its size at the middle of a hop.
            val at = EffectDrawing.offset(goal, drawing.bounds.bottom - arrive * .45 * waveSize)
            // Alpha is at most .22 and dims by up to 45% in the air.
            val layer = Paint().apply { alpha = ((1 - arrive * .45) * (.22 * appear)).toFloat() }
            // A separate layer per wave lets the SrcIn fill below recolor only this wave's white
            // shapes.
            drawContext.canvas.saveLayer(drawing.area, layer)
            withTransform({
                translate(at.x, at.y)
                scale(waveSize.toFloat(), waveSize.toFloat(), Offset.Zero)
            }) {
                // The crest column reaches up to the area top, or one wave size if that is farther
                // down.
                val drop = minOf((drawing.area.top - at.y) / waveSize, -1.0).toFloat()
                val crest = Path().apply {
                    moveTo(-.30f, drop)
                    lineTo(-.32f, -.95f)
                    cubicTo(-.39f, -.78f, -.37f, -.52f, -.27f, -.42f)
                    cubicTo(-.30f, -.33f, -.43f, -.24f, -.41f, -.12f)
                    quadraticBezierTo(-.41f, 0f, -.28f, 0f)
                    lineTo(.10f, 0f)
                    cubicTo(.30f, -.12f, .18f, -.30f, .16f, -.45f)
                    cubicTo(.13f, -.62f, .22f, -.78f, .20f, -.95f)
                    lineTo(.19f, drop)
                    close()
                }
                drawPath(crest, Color.White)
                // Small triangles every .10 units up the left edge, pushed outward and enlarged
                // around y = -.72.
                var swirl = -.50
                while (swirl > drop) {
                    val at = (swirl + .72) / .25
                    val x = -.31 - gaussian(at) * .05
                    val size = .035 + gaussian((swirl + .72) / .30) * .02
                    drawPath(Path().apply {
                        moveTo((x + .01).toFloat(), (swirl + size).toFloat())
                        lineTo((x - size).toFloat(), (swirl + size * .20).toFloat())
                        lineTo((x + .01).toFloat(), (swirl - size * .60).toFloat())
                        close()
                    }, Color.White)
                    swirl -= .10
                }
                drawLeaf(-.40f, -.10f, .08f, -1f, 20f)
                // Each card holds x, y, width, height and rotation in degrees; reversed so the
                // unrotated first card is painted last, on top.
                listOf(
                    floatArrayOf(-.02f, -.075f, .50f, .15f, 0f),
                    floatArrayOf(-.02f, -.13f, .43f, .13f, -11f),
                    floatArrayOf(-.04f, -.18f, .35f, .115f, -22f)
                ).reversed().forEach { card ->
                    withTransform({
                        translate(card[0], card[1])
                        rotate(card[4], Offset.Zero)
                    }) {
                        // A pill centered vertically on the card's own x axis.
                        drawRoundRect(
                            Color.White,
                            topLeft = Offset(0f, -card[3] / 2),
                            size = Size(card[2], card[3]),
                            cornerRadius = CornerRadius(card[3] / 2, card[3] / 2)
                        )
                        drawOval(Color.White, topLeft = Offset(card[2] * .45f, -card[3] * .62f), size = Size(card[2] * .32f, card[3] * 1.1f))
                        drawLeaf(card[2] - .25f * card[3], 0f, card[3] * 1.1f, 1f, 0f)
                    }
                }
            }
            // SrcIn replaces the white pixels of this layer with ink and leaves empty pixels
            // empty.
            drawRect(drawing.ink, drawing.area.topLeft, drawing.area.size, blendMode = BlendMode.SrcIn)
            drawContext.canvas.restore()
        }
        // DstIn scales the waves by the gradient alpha, fully kept at the bottom of the bounds and
        // fading to nothing at the area top.
        drawRect(
            Brush.linearGradient(listOf(Color.Black, Color.Transparent), start = Offset(drawing.area.left, drawing.bounds.bottom), end = drawing.area.topLeft),
            drawing.area.topLeft,
            drawing.area.size,
            blendMode = BlendMode.DstIn
        )
        // Side fade as a fraction of width: min(.6 wave, quarter width) / width; 20h wide with a
        // 3h wave gives .09.
        val fade = (minOf(waveSize * .60, (drawing.area.right - drawing.area.left) * .25) / (drawing.area.right - drawing.area.left)).toFloat()
        drawRect(
            Brush.linearGradient(0f to Color.Transparent, fade to Color.Black, 1 - fade to Color.Black, 1f to Color.Transparent, start = drawing.area.centerLeft, end = drawing.area.centerRight),
            drawing.area.topLeft,
            drawing.area.size,
            blendMode = BlendMode.DstIn
        )
        drawContext.canvas.restore()
    }
    // Each landing hits glyphs at the end of its hop, .08 + (index - 1 + .8) * spread of the
    // duration, and the effect lasts .5 s.
    drawing.glyphs.forEach { glyph ->
        var rise = 0.0
        var shape = 0.0
        var tilt = 0.0
        for (index in 1..count) {
            val age = drawing.seconds - drawing.duration * (.08 + (index - 1 + .80) * spread)
            if (age <= 0 || age >= .50) continue
            // Glyph distance from the landing spot, in wave sizes.
            val on = (glyph.center.x - (start + index * delay)) / waveSize
            // Decays with a .15 s time constant and is forced to zero between .30 and .50 s.
            val fade = exp(-age / .15) * (1 - smoothstepRange(age, .30, .50))
            // A 14 Hz wobble.
            val wiggle = sin(14 * age * 2 * PI) * fade
            // Every glyph gets 30% of the wobble, and glyphs near the landing get up to all of it.
            rise += wiggle * (gaussian(on / .60) * .7 + .3)
            if (age < .35) {
                // A .35 s half-sine lift with a narrower reach, tilting glyphs away from the
                // landing spot.
                val pulse = sin(PI * age / .35) * gaussian(on / .30)
                shape = maxOf(shape, pulse)
                tilt += tanh(4 * on) * (8 * pulse)
            }
        }
        drawing.drawGlyph(glyph, y = drawing.height * .05 * rise - drawing.height * .12 * shape, angle = tilt)
    }
}

/**
 * Mirrors horizontally when flip is -1 and rotates by flip*angle, so the tilt mirrors too; the
 * leaf spans -.4 to .5 size vertically.
 */
private fun DrawScope.drawLeaf(x: Float, y: Float, size: Float, flip: Float, angle: Float) = withTransform({
    translate(x, y)
    rotate(flip * angle, Offset.Zero)
    scale(flip, 1f, Offset.Zero)
}) {
    drawPath(
        Path().apply {
            moveTo(0f, -.40f * size)
            quadraticBezierTo(.75f * size, -.35f * size, .80f * size, .50f * size)
            quadraticBezierTo(.35f * size, .15f * size, 0f, .30f * size)
            close()
        },
        Color.White
    )
}

fun drawOutbreak(drawing: EffectDrawing) {
    val infected = Color(.55f, .02f, .04f)
    // Each line's track extends reach beyond both ends of the text.
    val reach = drawing.height * .4
    var width = 0.0
    // offset is the track length of all earlier lines; two 10h lines give legs of 10.8h, offsets 0
    // and 10.8h, and width 21.6h.
    val lines = drawing.model.lines.mapIndexed { index, line ->
        Leg(line.left - reach, line.right + reach, drawing.model.layout.getLineBaseline(index).toDouble(), width).also {
            width = it.end - it.start + it.offset
        }
    }
    // Without a track, the text is drawn without the effect.
    if (width <= 0) return drawing.drawAll()
    val leave = 1 - smoothstepRange(drawing.progress, .88, 1.0)
    // 16 start delays, first at firstStep and then about step apart with ±25% jitter.
    val firstStep = minOf(1.6 / drawing.duration, .22)
    val step = minOf(.22 / drawing.duration, .01875)
    val delays = buildList { repeat(16) { add(firstStep + it * step * (.75 + noise(it, 1) * .5)) } }
    // The last runner at its slowest factor .92 covers the whole width exactly at progress .9.
    val speed = width / ((.9 - delays.last()) * .92)
    val runners = delays.mapIndexed { index, delay ->
        Runner((drawing.progress - delay) * speed * (.92 + noise(index, 2) * .12), drawing.height * .32 * (.65 + noise(index, 3) * .7), index)
    }
    // The chaser starts at progress 0 and moves 1.25 times faster.
    val police = Runner(drawing.progress * speed * 1.25, drawing.height * .34, 0)
    val lead = runners.maxOf { it.distance }
    drawing.glyphs.forEach { glyph ->
        val distance = lines[glyph.line].offset + glyph.center.x - lines[glyph.line].start
        // The stain alpha grows by .7/16 for each runner past the glyph.
        val hidden = runners.count { it.distance > distance }
        // Runners near the glyph press it down by up to .04 height and tilt it up to 5 degrees.
        val pressure = minOf(runners.sumOf { gaussian((it.distance - distance) / (drawing.height * .20)) }, 1.0)
        val chase = gaussian((police.distance - distance) / (drawing.height * .40))
        // A 7 Hz shake near the chaser, phase-shifted by distance.
        val rotation = sin(drawing.seconds * 2 * PI * 7 + distance) * (chase * 2.5) + 5 * pressure
        val squash = drawing.height * .04 * pressure
        drawing.drawGlyph(glyph, y = squash, angle = rotation)
        val line = drawing.model.lines[glyph.line]
        // The stain is fully infected at the line bottom and transparent at 20% of the line height
        // from the top.
        drawing.drawGlyph(glyph, y = squash, angle = rotation, tint = Brush.linearGradient(listOf(infected, infected.copy(alpha = 0f)), Offset(line.left, line.bottom), Offset(line.left, line.top + (line.bottom - line.top) * .20f)), alpha = leave * .7 * hidden / 16)
    }
    val siren = drawing.createOutbreakSiren()
    // The tint pass is skipped when there is no siren or its presence is at most .01.
    siren?.takeIf { !(it.presence <= .01f) }?.let { sirenState ->
        sirenState.reflectors.forEach { (color, beam) ->
            val power = (cos(beam).coerceAtLeast(0.0).pow(4) * .35 + (-sin(beam)).coerceAtLeast(0.0).pow(1.5) * .75) * sirenState.presence
            if (power <= .01) return@forEach
            val brush = Brush.radialGradient(
                listOf(
                    color.copy(alpha = power.toFloat().coerceIn(0f, 1f)),
                    color.copy(alpha = 0f)
                ),
                sirenState.lamp,
                (drawing.height * 3.5).toFloat()
            )
            // Each strong beam redraws every glyph with a radial tint from the lamp over 3.5 line
            // heights.
            drawing.glyphs.forEach { glyph ->
                drawing.drawGlyph(glyph, tint = brush)
            }
        }
    }
    // Marks are placed every .084 to .156 heights along the track, from reach up to the leading
    // runner.
    var saved = reach
    var count = 0
    while (saved < minOf(lead, width)) {
        // Only points over the text itself get a mark.
        findPlace(width, lines, reach, saved)?.takeIf { it.onText }?.let {
            val bloodWidth = (noise(count, 6) * .06 + .05) * drawing.height
            val bloodHeight = (noise(count, 7) * .02 + .015) * drawing.height
            val y = it.point.y + (noise(count, 8) - .5) * (drawing.height * .02)
            val x = it.point.x.toDouble()
            val alpha = .85 * leave
            drawing.drawOval(infected, x - bloodWidth / 2, y - bloodHeight / 2, bloodWidth, bloodHeight, alpha)
            if (noise(count, 9) > .75 && speed > 0) {
                // Seconds since the leading runner passed this point: speed is track per unit
                // progress, so speed/duration is track per second.
                val time = (lead - saved) / (speed / drawing.duration)
                val maxLength = drawing.height * (noise(count, 10) * .30 + .04)
                // The drip grows with that time up to maxLength.
                val length = minOf(maxLength, time * ((noise(count, 11) * .30 + .12) * drawing.height))
                val width = max(1.0, drawing.height * .018)
                val end = y + length
                drawing.drawStroke(infected, EffectDrawing.offset(x, y), EffectDrawing.offset(x, end), width, alpha)
                // The drop at the drip's end grows with the drip's length.
                val drop = min(length / maxLength, 1.0) * ((noise(count, 12) * .8 + 1.1) * width)
                drawing.drawOval(infected, x - drop / 2, end - drop * .40, drop, drop * 1.25, alpha)
            }
        }
        saved += (noise(count, 5) * .6 + .7) * (drawing.height * .12)
        count++
    }
    runners.forEach { drawRunnerLegs(drawing, width, lines, reach, it, true) }
    drawRunnerLegs(drawing, width, lines, reach, police, false)
    // siren beacon: light beams, tinted dome, rim and base
    val beacon = drawing.createOutbreakSiren()
    // The beacon is drawn last, over the text and the figures.
    if (beacon != null && !(beacon.presence <= .01f)) with(drawing.scope) {
        val radius = beacon.radius
        val glow = radius * 5
        val base = beacon.base
        val rim = radius * .4f
        val domeBottom = base.y - rim
        val domeHeight = radius * 1.3f
        val lamp = beacon.lamp
        val dome = Path().apply {
            moveTo(base.x - radius, domeBottom)
            // Sweeping 180 degrees from 180 traces the upper half of the ellipse, so the dome
            // stands on domeBottom.
            arcTo(Rect(base.x - radius, domeBottom - domeHeight, base.x + radius, domeBottom + domeHeight), 180f, 180f, false)
            close()
        }
        val glowBounds = Rect(lamp - Offset(glow, glow), Size(2 * glow, 2 * glow))
        // One layer with presence as alpha fades the beams and the dome together; restored at the
        // end of this block.
        drawContext.canvas.saveLayer(glowBounds, Paint().apply { alpha = beacon.presence })
        beacon.reflectors.forEach { (color, beam) ->
            val beamCos = cos(beam)
            val beamSin = sin(beam)
            val facing = if (beamSin < 0) PI else 0.0
            val beamPath = Path().apply {
                moveTo(lamp.x, lamp.y)
                // A .7 rad wedge (40.107 degrees) centered on facing, which points left when sin
                // is negative and right otherwise.
                arcTo(glowBounds, ((facing - .35) * 180 / PI).toFloat(), 40.107044f, false)
                close()
            }
            // Beam strength .55*sin², strongest when the beam is sideways.
            drawPath(beamPath, beamBrush(color, (.55 * beamSin * beamSin).toFloat(), lamp, .5f * radius, glow, 0f))
            // A round flare when the beam faces front (cos > 0).
            val front = max(beamCos, 0.0).pow(4)
            if (front > .01) {
                val flare = .7f * glow
                drawCircle(beamBrush(color, (front * .5).toFloat(), lamp, rim, flare, 0f), flare, lamp)
            }
        }
        drawPath(dome, Color(.5f, .5f, .5f, .25f))
        clipPath(dome, ClipOp.Intersect) {
            // Sorted by cos, so the most front-facing reflector is painted last; each highlight is
            // shifted by .75 radius times sin.
            beacon.reflectors.sortedBy { cos(it.second) }.forEach { (color, beam) ->
                drawPath(dome, beamBrush(color, (max(cos(beam), 0.0) * .6 + .4).toFloat(), lamp + Offset((radius * .75 * sin(beam)).toFloat(), 0f), 0f, domeHeight, .15f))
            }
            drawOval(Color.White.copy(alpha = .6f), topLeft = Offset(base.x - .55f * radius, domeBottom - domeHeight * .95f), size = Size(.45f * radius, .3f * radius))
        }
        drawPath(dome, Color.Black.copy(alpha = .25f), style = Stroke(radius * .1f))
        val corner = radius * .12f
        // A dark base 2.3 radii wide and rim tall, just below the dome.
        drawRoundRect(Color(.2f, .2f, .2f), topLeft = Offset(base.x - radius * 1.15f, domeBottom), size = Size(radius * 2.3f, rim), cornerRadius = CornerRadius(corner, corner))
        drawContext.canvas.restore()
    }
}

/**
 * Builds a stick figure on the track point for runner.distance, with strokes from point to neck,
 * two two-segment limbs from point and two from chest, and a head.
 */
private fun drawRunnerLegs(drawing: EffectDrawing, width: Double, lines: List<Leg>, reach: Double, runner: Runner, front: Boolean) {
    val place = findPlace(width, lines, reach, runner.distance) ?: return
    // Phase advances one cycle every .9 (front) or 1.4 heights of distance.
    val route = runner.distance / (runner.height * if (front) .90 else 1.40) * 2 * PI
    val bob = sin((if (front) sin(route) * .60 else 0.0) + route)
    val stride = cos(route)
    // For the non-front figure, shot is a gaussian pulse 1.19 s into each 1.7 s cycle.
    val shot = if (front) 0.0 else gaussian((drawing.seconds % 1.7 - 1.19) / .15)
    val bend = if (front) sin(route) * .08 + .35 else .28 - shot * .12
    val tuck = if (front) listOf(bob * .40, -.40 * bob) else listOf(bob * .75, -.75 * bob)
    val knee = if (front) listOf(.15, .15) else listOf(maxOf(0.0, stride) * .90 + .20, maxOf(0.0, -stride) * .90 + .20)
    val swing = if (front) {
        listOf(sin(drawing.seconds * 2.3 + runner.seed) * .08 + 1.45, sin(drawing.seconds * 2.9 + runner.seed) * .08 + 1.35)
    } else {
        listOf(-.90 * bob + .40 * shot, .90 * bob + .40 * shot)
    }
    val foot = if (front) listOf(.05, .10) else listOf(1.3, 1.3)
    val arm = if (front) sin(route) * .15 + (noise(runner.seed, 4) - .5) * .60 else -.50 * shot
    val bounce = (if (front) .04 else .03) * abs(bob)
    val height = runner.height
    // point sits .46 height above the baseline, raised further by the bounce.
    val point = EffectDrawing.offset(place.point.x.toDouble(), place.point.y - (bounce + .46) * height)
    val neck = EffectDrawing.offset(sin(bend) * .34 * height + point.x, point.y - cos(bend) * .34 * height)
    val chest = point + (neck - point) * .85f
    val head = EffectDrawing.offset(sin(bend + arm) * .12 * height + neck.x - shot * .07 * height, neck.y - cos(bend + arm) * .12 * height)
    val path = Path()
    path.moveTo(point.x, point.y)
    path.lineTo(neck.x, neck.y)
    repeat(2) { hand ->
        val elbow = offsetPoint(tuck[hand], height * .25, point)
        path.moveTo(point.x, point.y)
        path.lineTo(elbow.x, elbow.y)
        val tip = offsetPoint(tuck[hand] - knee[hand], height * .25, elbow)
        path.lineTo(tip.x, tip.y)
        val bridge = offsetPoint(swing[hand], height * .18, chest)
        path.moveTo(chest.x, chest.y)
        path.lineTo(bridge.x, bridge.y)
        val ankle = offsetPoint(foot[hand] + swing[hand], height * .17, bridge)
        path.lineTo(ankle.x, ankle.y)
    }
    val scope = drawing.scope
    // Alpha follows the fade near the track ends; front figures are drawn at 75%.
    val alpha = (place.presence * if (front) .75 else 1.0).toFloat()
    scope.drawPath(
        path,
        drawing.ink,
        alpha = alpha,
        style = Stroke(max(1.0, drawing.height * .34 * .09).toFloat(), cap = StrokeCap.Round, join = StrokeJoin.Round)
    )
    val headRadius = (height * .10).toFloat()
    val headSize = (height * .20).toFloat()
    scope.drawOval(drawing.ink, head - Offset(headRadius, headRadius), Size(headSize, headSize), alpha)
}

/**
 * Angle 0 points straight down from origin (+y), and positive angles turn toward +x.
 */
private fun offsetPoint(angle: Double, length: Double, origin: Offset) = EffectDrawing.offset(
    sin(angle) * length + origin.x,
    cos(angle) * length + origin.y
)

/**
 * Returns null outside [0, width); otherwise the last leg whose offset is at most distance holds
 * the point.
 */
private fun findPlace(width: Double, lines: List<Leg>, reach: Double, distance: Double): Place? {
    if (distance < 0 || distance >= width) return null
    val line = lines.last { it.offset <= distance }
    val x = line.start + distance - line.offset
    val trail = x - line.start
    val off = 1 - smoothstepRange(x, line.end - reach * .80, line.end)
    // presence fades in over the first .8 reach of the leg and out over the last .8 reach; onText
    // is true only more than reach from both ends, the span over the text.
    return Place(EffectDrawing.offset(x, line.baseline), off * smoothstepRange(trail, 0.0, reach * .80), x > line.start + reach && x < line.end - reach)
}

private data class Leg(val start: Double, val end: Double, val baseline: Double, val offset: Double)
private data class Runner(val distance: Double, val height: Double, val seed: Int)
