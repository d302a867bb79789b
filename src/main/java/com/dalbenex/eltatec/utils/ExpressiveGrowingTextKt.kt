/*
 * Animates text so that each visible glyph, in turn, sprouts emoji at points sampled from it, has
 * round holes cut into it as they grow, then sheds them, either as leaves that drift away or as
 * flowers that drop coloured petals. The first pass over the glyphs only builds data: a per-glyph
 * alpha map, one hole path, a sprite list and a petal list. Drawing then runs in a fixed order:
 * glyphs in an offscreen layer, holes punched out of that layer, then sprites and petals on top.
 * Emoji bitmaps are rendered once and kept in model.emojiImages.
 */
package com.dalbenex.eltatec.utils

import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.Typeface
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.BlendMode
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.asAndroidBitmap
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.IntSize
import kotlin.math.PI
import kotlin.math.max
import kotlin.math.min
import kotlin.math.pow
import kotlin.math.roundToInt
import kotlin.math.sin

/**
 * forfeit selects the leaf emoji and the drifting-leaf exit; otherwise flower emoji are used and
 * each discarded sample sheds four petals.
 */
internal fun EffectDrawing.drawGrowingText(forfeit: Boolean) {
    data class Sprite(
        val point: Offset,
        val side: Double,
        val angle: Double,
        val opacity: Double,
        val item: Int
    )

    data class Petal(
        val point: Offset,
        val width: Double,
        val angle: Double,
        val opacity: Double,
        val color: Color
    )

    val emoji = if (forfeit) listOf("🍁", "🍂") else listOf("🌸", "🌼", "🌺", "🌷", "🌻")
    val colors = listOf(
        Color(1f, 0.72f, 0.8f),
        Color(1f, 0.56f, 0.67f),
        Color(1f, 0.88f, 0.4f),
        Color(0.98f, 0.42f, 0.42f)
    )
    // Whitespace-only glyphs get no timing slot, so order counts visible glyphs only.
    val active = glyphs.indices.filter { glyphs[it].text.any { ch -> !ch.isWhitespace() } }
    // delay is the share of progress one glyph's 3.75 s life spans; stagger spaces start times so
    // the last glyph starts at progress 0.92 - delay. Example: duration 7.5 with 5 active glyphs
    // gives delay 0.5 and stagger 0.105, so the last glyph runs from progress 0.46 to 0.96.
    val delay = min(3.75 / duration, 0.75)
    val stagger = if (active.size > 1) (0.92 - delay) / (active.size - 1) else 0.0
    // Maps glyph index to drawing alpha; glyphs without an entry are drawn at 1.0.
    val dissolve = LinkedHashMap<Int, Double>()
    val sprites = mutableListOf<Sprite>()
    val petals = mutableListOf<Petal>()
    val holes = Path()

    active.forEachIndexed { order, glyphIndex ->
        val glyph = glyphs[glyphIndex]
        val local = progress - 0.04
        val age = duration * (local - order * stagger)
        if (age <= 0 || age >= 3.75) return@forEachIndexed

        val inhale = smoothstepRange(age, 0.1, 0.45)
        val fade = smoothstepRange(age, 2.6999999999999997, 2.85)
        // Equals 1 while inhale is 0 or fade is 1, and 0 while inhale is 1 and fade is 0.
        dissolve[glyphIndex] = 1.0 - (1.0 - fade) * inhale

        val fontSize = glyph.em.toDouble()
        // Hole radius in pixels at full growth.
        val hole = fontSize * 0.1105
        val points = sampledPoints(this, glyph)
        points.forEachIndexed { sampleIndex, point ->
            val seed = order * 256 + sampleIndex
            val x = point.x
            // Clamped to 1 so a zero-width rect cannot divide by zero.
            val side = max(glyph.rect.right - glyph.rect.left, 1f)
            // 0 at the glyph's left edge and 1 at its right, so growth and discard sweep left to
            // right.
            val xNorm = ((x - glyph.rect.left) / side).toDouble().coerceIn(0.0, 1.0)
            // Doubles as the scale of the hole cut into the glyph
            var grow = smoothstep((age - 0.12 * xNorm - noise(seed, 1) * 0.18) / 0.3)
            // A sample that has not started growing adds neither a hole nor a sprite.
            if (grow <= 0.01) return@forEachIndexed

            // Ramps from 0 to 1 over 0.8 s, starting later toward the right; at 1 the sample is
            // dropped entirely.
            val discard = ((age - 2.65 - xNorm * 0.15 - noise(seed, 2) * 0.15) / 0.8).coerceIn(0.0, 1.0)
            if (discard >= 1.0) return@forEachIndexed

            val baseSize = (noise(seed, 3) * 0.5 + 0.8) * (0.24 * fontSize)
            // Adds a ±4% wobble driven by seconds.
            var symbolSize = baseSize * grow * (sin(noise(seed, 6) * 9 + seconds * 3) * 0.04 + 1.0)
            // Random tilt in degrees, plus an extra turn that settles while the symbol grows
            val tilt = (noise(seed, 4) * 2 - 1.0) * 25
            val baseAngle = (1.0 - grow) * 25 + tilt
            val spritePoint: Offset
            val angle: Double
            val symbolAlpha: Double
            if (discard > 0.0) {
                if (forfeit) {
                    // Cubic ease makes the leaf start slowly. With discard 0.5, ease is 0.125, so
                    // the leaf is 0.175 em right of x and 0.044 em above its point, plus the sine
                    // sway.
                    val ease = discard.pow(3.0)
                    angle = baseAngle - 52 * smoothstepRange(discard, 0.0, 0.5)
                    symbolAlpha = 1.0 - smoothstepRange(discard, 0.45, 1.0)
                    // Resetting grow shrinks this sample's hole over the first 0.3 of discard, so
                    // the glyph closes up again.
                    grow = 1.0 - smoothstepRange(discard, 0.0, 0.3)
                    spritePoint = EffectDrawing.offset(
                        sin(noise(seed, 7) * 6 + 7 * discard) * 0.06 * fontSize + (1.4 * ease * fontSize + x),
                        point.y - ease * 0.35 * fontSize
                    )
                } else {
                    symbolSize *= 1.0 - discard * 0.15
                    grow = 1.0 - smoothstepRange(discard, 0.0, 0.3)
                    val drift = 1.15 * discard
                    // Each petal's y has a linear term that lifts it and a quadratic term that
                    // pulls it down, so it rises and then falls.
                    repeat(4) { petal ->
                        val family = noise(seed, petal + 30)
                        val flow = noise(seed, petal + 40)
                        val hue = noise(seed, petal + 50)
                        val spread = family - 0.5
                        petals += Petal(
                            EffectDrawing.offset(
                                sin(6 * hue + drift * 9) * 0.13 * fontSize + (0.7 * spread * fontSize * drift + x),
                                1.3 * fontSize * drift * drift + (point.y - (0.4 * flow + 0.2) * fontSize * drift)
                            ),
                            (flow * 0.03 + 0.042) * fontSize,
                            drift * spread * 14 + hue * 2 * PI,
                            1.0 - smoothstepRange(discard, 0.55, 1.0),
                            colors[(petal * 5 + (11 * family).toInt()) % 4]
                        )
                    }
                    // The flower stays in place and fades out as its hole closes.
                    spritePoint = point
                    symbolAlpha = grow
                    angle = baseAngle
                }
            } else {
                spritePoint = point
                symbolAlpha = 1.0
                angle = baseAngle
            }
            // The hole uses the sample point, not spritePoint, so it stays put while a leaf flies
            // off.
            if (grow > 0.01) {
                val glyphSize = (hole * grow).toFloat()
                holes.addOval(Rect(offset = point - Offset(glyphSize, glyphSize), size = Size(glyphSize * 2, glyphSize * 2)))
            }
            if (symbolAlpha > 0.01) {
                // The modulo keeps the index in range even when the scaled noise reaches
                // emoji.size.
                val spriteIndex = (noise(seed, 5) * emoji.size).toInt() % emoji.size
                sprites += Sprite(spritePoint, symbolSize, angle, symbolAlpha, spriteIndex)
            }
        }
    }

    // Drawing the glyphs into their own layer makes the DstOut path erase only glyph pixels, not
    // what lies beneath; restore composites the result.
    scope.drawContext.canvas.saveLayer(area, androidx.compose.ui.graphics.Paint())
    glyphs.forEachIndexed { index, glyph ->
        drawGlyph(g = glyph, alpha = dissolve[index] ?: 1.0)
    }
    scope.drawPath(holes, Color.Black, blendMode = BlendMode.DstOut)
    scope.drawContext.canvas.restore()

    val images = emoji.map { text ->
        val density = scope.density
        model.emojiImages.getOrPut(text) {
            // 40 dp square bitmap; text size equals the bitmap side.
            val px = (40 * density).roundToInt().coerceAtLeast(1)
            val bitmap = ImageBitmap(px, px)
            val paint = Paint(Paint.ANTI_ALIAS_FLAG)
            val extent = px.toFloat()
            paint.textSize = extent
            paint.typeface = Typeface.DEFAULT
            val metrics = paint.fontMetrics
            val canvas = Canvas(bitmap.asAndroidBitmap())
            // Centres the text horizontally and places the baseline so the middle of ascent and
            // descent falls at mid-height.
            canvas.drawText(
                text,
                (extent - paint.measureText(text)) / 2,
                extent / 2f - (metrics.ascent + metrics.descent) / 2,
                paint
            )
            bitmap
        }
    }
    sprites.forEach { sprite ->
        val layer = scope.drawContext.size
        // save/restore undo the per-sprite translate and rotate; the drawContext size is also put
        // back in finally.
        scope.drawContext.canvas.save()
        try {
            scope.drawContext.transform.translate(sprite.point.x, sprite.point.y)
            // Sprite angles are in degrees, while petal angles are radians and are converted at
            // the petal rotate.
            scope.drawContext.transform.rotate(sprite.angle.toFloat(), Offset.Zero)
            val size = sprite.side.toFloat()
            val image = images[sprite.item]
            // The negative half-size offset centres the image on the sprite point, so it rotates
            // about its centre.
            scope.drawImage(
                image = image,
                srcSize = IntSize(image.width, image.height),
                dstOffset = IntOffset((-size / 2f).roundToInt(), (-size / 2f).roundToInt()),
                dstSize = IntSize(size.roundToInt().coerceAtLeast(1), size.roundToInt().coerceAtLeast(1)),
                alpha = sprite.opacity.toFloat()
            )
        } finally {
            scope.drawContext.canvas.restore()
            scope.drawContext.size = layer
        }
    }

    petals.forEach { petal ->
        val layer = scope.drawContext.size
        // Same per-item save, transform and restore pattern as the sprites.
        scope.drawContext.canvas.save()
        try {
            scope.drawContext.transform.translate(petal.point.x, petal.point.y)
            scope.drawContext.transform.rotate((petal.angle * 180 / PI).toFloat(), Offset.Zero)
            drawOval(
                petal.color,
                -petal.width,
                -petal.width * 0.6,
                2 * petal.width,
                petal.width * 1.2,
                petal.opacity
            )
        } finally {
            scope.drawContext.canvas.restore()
            scope.drawContext.size = layer
        }
    }
}
