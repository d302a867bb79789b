/*
 * Lays out text for effects. It paints the whole text layout into an alpha-only bitmap and records
 * each line's rectangle and their union. It then walks the text by grapheme cluster and builds one
 * EffectGlyph for each cluster that holds no line break. Each glyph gets the union of its
 * characters' bounding boxes and a set of points sampled inside its outline, scaled onto the
 * line's baseline in layout pixels. Outline samples are computed once per cluster string in the
 * GlyphOutline's shapeCache and reused when that string repeats.
 */
package com.dalbenex.eltatec.utils

import android.graphics.Matrix
import android.graphics.Path
import android.graphics.RectF
import android.graphics.Region
import android.graphics.Typeface
import android.icu.text.BreakIterator
import android.text.TextPaint
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.graphics.Canvas
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.ImageBitmapConfig
import androidx.compose.ui.text.TextLayoutResult
import kotlin.math.ceil
import kotlin.math.floor

class EffectGlyphs(
    val layout: TextLayoutResult,
    text: String,
    typeface: Typeface,
    symbolTypeface: Typeface,
) {
    /**
     * Alpha8 bitmap the size of the layout with every glyph painted white, so only coverage is
     * kept.
     */
    val image: ImageBitmap
    val lines: List<Rect>
    val bounds: Rect
    val height: Float
    val glyphs: List<EffectGlyph>
    val emojiImages = mutableMapOf<String, ImageBitmap>()

    init {
        val outline = GlyphOutline(typeface)
        // Both sides are at least 1 because a bitmap cannot have zero size, so an empty layout
        // still yields a 1x1 image.
        val width = layout.size.width.coerceAtLeast(1)
        val imageHeight = layout.size.height.coerceAtLeast(1)
        val result = ImageBitmap(width, imageHeight, ImageBitmapConfig.Alpha8)
        lines = List(layout.lineCount) { line ->
            Rect(
                layout.getLineLeft(line),
                layout.getLineTop(line),
                layout.getLineRight(line),
                layout.getLineBottom(line),
            )
        }
        // Union of all line rectangles, or Rect.Zero when the layout has no lines.
        bounds = lines.reduceOrNull { left, right ->
            Rect(
                minOf(left.left, right.left),
                minOf(left.top, right.top),
                maxOf(left.right, right.right),
                maxOf(left.bottom, right.bottom),
            )
        } ?: Rect.Zero
        // Uses the height of the last line only, falling back to 1 when there are no lines or that
        // line is shorter than 1 pixel.
        height = lines.lastOrNull()?.let { it.bottom - it.top }
            ?.takeUnless { it < 1f }
            ?: 1f
        layout.multiParagraph.paint(Canvas(result), Color.White)
        // Paint in the symbol typeface at the style's font size in pixels; here it is only passed
        // to measureAscent to size each glyph.
        val emojiPaint = TextPaint().apply {
            setTypeface(symbolTypeface)
            textSize = with(layout.layoutInput.density) {
                layout.layoutInput.style.fontSize.toPx()
            }
        }
        // A character instance yields grapheme cluster boundaries, so a multi-code-point emoji or
        // a letter with combining marks becomes one glyph.
        val breakIterator = BreakIterator.getCharacterInstance().apply { setText(text) }
        val glyphList = mutableListOf<EffectGlyph>()
        var start = breakIterator.first()
        var end = breakIterator.next()
        while (end != BreakIterator.DONE) {
            val character = text.substring(start, end)
            // Clusters holding a line break produce no glyph; ICU treats \r\n as a single cluster,
            // so that pair is skipped as well.
            if (!character.contains('\n') && !character.contains('\r')) {
                val line = layout.getLineForOffset(start)
                val boxes = (start until end).map(layout::getBoundingBox)
                // The reduce cannot fail because start is always below end, so boxes holds at
                // least one rect.
                val baseBox = boxes.reduce { left, right ->
                    Rect(
                        minOf(left.left, right.left),
                        minOf(left.top, right.top),
                        maxOf(left.right, right.right),
                        maxOf(left.bottom, right.bottom),
                    )
                }
                // Target ascent in layout pixels, never below 1 so the scale derived from it stays
                // positive.
                val fontSize = measureAscent(emojiPaint, character).coerceAtLeast(1f)
                glyphList += EffectGlyph(
                    rect = baseBox,
                    line = line,
                    text = character,
                    outline = outline.shapeCache.getOrPut(character) {
                        val path = Path()
                        // The path is built at origin (0, 0), so its coordinates are relative to
                        // the baseline and anything above it has negative y.
                        outline.paint.getTextPath(character, 0, character.length, 0f, 0f, path)
                        val bounds = RectF().also { path.computeBounds(it, true) }
                        val ascent = measureAscent(outline.paint, character) / 100f
                        if (bounds.isEmpty || character.all(Char::isWhitespace)) {
                            return@getOrPut GlyphOutline.Shape(emptyList(), ascent)
                        }
                        // Region works in integer coordinates, so the path and its clip rectangle
                        // are both scaled by 100 to keep two decimal places; floor and ceil make
                        // the clip cover the whole scaled path.
                        val scaleMatrix = Matrix()
                        scaleMatrix.setScale(100f, 100f)
                        path.transform(scaleMatrix)
                        val region = Region()
                        region.setPath(
                            path,
                            Region(
                                floor(bounds.left * 100f).toInt(),
                                floor(bounds.top * 100f).toInt(),
                                ceil(bounds.right * 100f).toInt(),
                                ceil(bounds.bottom * 100f).toInt(),
                            ),
                        )
                        GlyphOutline.Shape(
                            buildList {
                                val left = bounds.left
                                val top = bounds.top
                                val right = bounds.right
                                val bottom = bounds.bottom
                                // Staggered grid of jittered sample points kept where they fall inside the glyph.
                                run {
                                    // For bounds left 0, top -70, right 50, bottom 0: row 0 sits
                                    // at y -6.5 with columns at x 6.5, 19.5, 32.5 and 45.5. Row 1
                                    // sits at y -17.81 with columns at 13, 26 and 39. Rows keep
                                    // moving upward while y stays above top.
                                    var y = bottom - 13f / 2
                                    var row = 0
                                    while (y > top) {
                                        var x = left + 13f / 2 +
                                            if (row % 2 == 0) 0f
                                            else 13f / 2
                                        var column = 0
                                        while (x < right) {
                                            val cell = row * 64 + column
                                            val sampleX = (noise(cell, 21).toFloat() - 0.5f) * 4.5499997f + x
                                            val sampleY = y - (noise(cell, 22).toFloat() - 0.5f) * 4.5499997f
                                            // Containment is tested in the scaled region, and a
                                            // kept point is divided back by 100 into path units.
                                            if (
                                                region.contains(
                                                    floor(sampleX * 100f).toInt(),
                                                    floor(sampleY * 100f).toInt(),
                                                )
                                            ) {
                                                add(Offset(sampleX / 100f, sampleY / 100f))
                                            }
                                            x += 13f
                                            column++
                                        }
                                        y -= 11.31f
                                        row++
                                    }
                                }
                            },
                            ascent,
                        )
                    }.let { shape ->
                        val rawAscent = if (shape.points.isEmpty()) {
                            0.95f
                        } else {
                            shape.ascent.coerceAtLeast(0.01f)
                        }
                        // Shapes with no points divide by 0.95, and the others by their ascent
                        // floored at 0.01. For example, fontSize 40 and ascent 0.8 give scale 50,
                        // so point (0.2, -0.5) with box left 10 and baseline 100 lands at (20,
                        // 75).
                        val scale = fontSize / rawAscent
                        // Points sit on the line's baseline, with x measured from the left edge of
                        // the cluster's box.
                        val baseline = layout.getLineBaseline(line)
                        shape.points.map { point ->
                            Offset(
                                point.x * scale + baseBox.left,
                                point.y * scale + baseline,
                            )
                        }
                    },
                    em = fontSize / outline.shapeCache.getValue(character).let { shape ->
                        if (shape.points.isEmpty()) 0.95f else shape.ascent.coerceAtLeast(0.01f)
                    },
                    ascent = fontSize,
                )
            }
            start = end
            end = breakIterator.next()
        }
        // The bitmap and glyph list are assigned only after the loop, once every glyph has been
        // built.
        image = result
        glyphs = glyphList
    }
}
