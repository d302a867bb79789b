package com.dalbenex.eltatec.ui.component.main.screen.playback

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapShader
import android.graphics.BlurMaskFilter
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.LinearGradient
import android.graphics.Matrix
import android.graphics.Paint
import android.graphics.PointF
import android.graphics.PorterDuff
import android.graphics.PorterDuffXfermode
import android.graphics.Shader
import android.graphics.Typeface
import android.text.Layout
import android.text.StaticLayout
import android.text.TextPaint
import android.text.TextUtils
import android.text.format.DateFormat

import androidx.compose.ui.graphics.toArgb
import androidx.compose.ui.unit.dp

import com.dalbenex.eltatec.ui.component.main.WideLayout
import com.dalbenex.eltatec.ui.component.theme.SolarPhase
import com.dalbenex.eltatec.ui.component.theme.SolarThemeController
import com.dalbenex.eltatec.ui.component.theme.SolarThemePalettes

import kotlin.math.max
import kotlin.math.min

/**
 * Draws one playback frame onto a canvas: moment marks, track and walker heads at the
 * positions given by the projection, and the title with its subtitle strip.
 */
class PlaybackPainter(context: Context, val script: PlaybackScript, timeline: PlaybackTimeline?) {

    /**
     * Shared by the markers, the heads and the strip mask, so each use resets it first; otherwise
     * a stroke style, shader or xfermode from the previous use would carry over.
     */
    private val markerPaint = Paint(Paint.ANTI_ALIAS_FLAG or Paint.FILTER_BITMAP_FLAG)
    private val glyphPaint = TextPaint(Paint.ANTI_ALIAS_FLAG).apply {
        // Monospace so glyph widths are uniform.
        typeface = Typeface.MONOSPACE
        textSize = 15f
    }

    // Title: a semi-bold sans face, laid out on up to two lines.
    private val titlePaint = TextPaint(Paint.ANTI_ALIAS_FLAG).apply {
        typeface = Typeface.create(Typeface.create("sans-serif", Typeface.NORMAL), 600, false)
        textSize = 22f
    }
    val subtitle: PlaybackSubtitle = run {
        val locale = context.resources.configuration.locales[0]
        PlaybackSubtitle(
            timeline,
            buildSummary(script, locale, { formatDistance(context, it) }),
            locale,
            DateFormat.getBestDateTimePattern(locale, if (DateFormat.is24HourFormat(context)) "MMMdHm" else "MMMdhm"),
        )
    }
    /**
     * Cached until the wrap width changes, so the title is not laid out again every frame.
     */
    private var titleLayout: StaticLayout? = null
    private var layoutWidth = 0

    /**
     * Draw order sets stacking: moment marks, then track heads, then this walker's head, then the
     * caption on top.
     */
    fun draw(
        canvas: Canvas,
        width: Float,
        height: Float,
        time: Double,
        phase: SolarPhase,
        frame: PlaybackFrame?,
        face: Bitmap?,
        project: (PlaybackPlace) -> PointF,
        reduceMotion: Boolean,
        companionImages: Map<String, Bitmap>,
        safeBottom: Float,
    ) {
        val accent = backgroundColor(phase)

        fun drawHead(
            target: PlaybackPlace,
            face: Bitmap?,
            size: Float,
            alpha: Float,
        ) {
            val pos = project(target)
            // Restored in finally so the translate and scale never leak into later drawing, even
            // if a draw call throws.
            val checkpoint = canvas.save()
            canvas.translate(pos.x, pos.y)
            try {
                // The alpha also scales the head, so a fading head shrinks towards its centre.
                canvas.scale(alpha, alpha)
                val paint = markerPaint.apply {
                    reset()
                    isAntiAlias = true
                    isFilterBitmap = true
                    // Set after reset(), because reset() restores full opacity.
                    this.alpha = (255 * alpha).toInt()
                }
                if (face != null) {
                    // White matte with a soft shadow, stronger on dark themes.
                    paint.color = Color.WHITE
                    paint.alpha = (255 * alpha).toInt()
                    paint.setShadowLayer(3f, 0f, 1f, if (SolarThemeController.activePhase.isDark) 0x20000000 else 0x08000000)
                    val r = size / 2
                    canvas.drawCircle(0f, 0f, r, paint)
                    // Cleared before the picture pass so only the white matte casts the shadow.
                    paint.clearShadowLayer()
                    // Scale by the shorter side and centre, so a non-square picture fills the
                    // circle without being stretched.
                    val shader = BitmapShader(face, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP)
                    shader.setLocalMatrix(Matrix().apply {
                        // Fits the shorter side to the inner diameter: size 45 gives r 22.5, inner
                        // radius 19.6875 and diameter 39.375; a 200x100 picture gets scale 0.39375
                        // and is shifted by -39.375, -19.6875 to centre it.
                        val scale = (r - size / 16) * 2 / min(face.width, face.height)
                        setScale(scale, scale)
                        postTranslate(-face.width * scale / 2, -face.height * scale / 2)
                    })
                    paint.shader = shader
                    canvas.drawCircle(0f, 0f, r - size / 16, paint)
                    paint.shader = null
                } else {
                    // No picture: an accent dot with a white ring.
                    paint.color = accent
                    paint.alpha = (255 * alpha).toInt()
                    canvas.drawCircle(0f, 0f, 8f, paint)
                    paint.color = Color.WHITE
                    paint.alpha = (255 * alpha).toInt()
                    paint.strokeWidth = 3f
                    paint.style = Paint.Style.STROKE
                    canvas.drawCircle(0f, 0f, 6.5f, paint)
                }
            } finally {
                canvas.restoreToCount(checkpoint)
            }
        }

        frame?.moments?.forEach { moment ->
            val pos = project(moment.place)
            val scale = moment.appearance.toFloat()
            val checkpoint = canvas.save()
            canvas.translate(pos.x, pos.y)
            try {
                // Scales from its own centre: popping, not growing out of a corner.
                canvas.scale(scale, scale)
                markerPaint.reset()
                markerPaint.isAntiAlias = true
                markerPaint.color = Color.WHITE
                // Alpha is set after every colour change, because setting a colour replaces the
                // alpha as well.
                markerPaint.alpha = (255 * scale).toInt()
                canvas.drawCircle(0f, 0f, 6f, markerPaint)
                // Ring in the phase colour.
                markerPaint.color = accent
                markerPaint.alpha = (255 * scale).toInt()
                markerPaint.style = Paint.Style.STROKE
                markerPaint.strokeWidth = 3f
                canvas.drawCircle(0f, 0f, 4.5f, markerPaint)
            } finally {
                canvas.restoreToCount(checkpoint)
            }
        }

        frame?.tracks?.forEach { track ->
            track.head?.let { drawHead(it, companionImages[track.id], 40f, 1f) }
        }
        // A visibility of zero or less skips the head entirely instead of drawing it at zero size.
        if (frame != null && frame.headVisibility > 0.0) {
            drawHead(frame.head, face, 45f, frame.headVisibility.toFloat())
        }

        if (!script.captionVisible) return

        /** Zero before the start, full for half a unit, then fading out over the next two thirds. */
        fun fadeAlpha(time: Double): Float {
            if (time < 0.0) return 0f
            if (time < 0.5) return 1f
            // At time 0.8333 this gives 0.5; from about 1.1667 on it stays at 0.
            return (1 - (time - 0.5) / 0.6666666666666666).coerceIn(0.0, 1.0).toFloat()
        }

        /** One pass of the title in a single colour; a blurred pass under a crisp one reads as a glow. */
        fun drawTitleLayer(color: Int, alpha: Float, blurRadius: Float) {
            val paint = titlePaint
            paint.color = color
            paint.alpha = (alpha * 255).toInt().coerceIn(0, 255)
            paint.maskFilter = if (blurRadius > 0f) BlurMaskFilter(blurRadius, BlurMaskFilter.Blur.NORMAL) else null
            // Only called after the layout has been built below.
            titleLayout!!.draw(canvas)
        }

        // White over the blue-hour and night maps, the day palette's onSurface otherwise.
        val caption = if (phase == SolarPhase.BLUE_HOUR || phase == SolarPhase.NIGHT) {
            Color.WHITE
        } else {
            SolarThemePalettes.day.onSurface.toArgb()
        }
        // The text block is centred horizontally, as wide as the wide-layout width allows
        // and never wider than the canvas less its margins.
        val wrapWidth = max(1, minOf(width - 48f, WideLayout.coerceSplitWidth(width).value).toInt())
        val blockWidth = wrapWidth.toFloat()
        val left = (width - blockWidth) / 2
        if (titleLayout == null || wrapWidth != layoutWidth) {
            layoutWidth = wrapWidth
            titleLayout = StaticLayout.Builder.obtain(script.title, 0, script.title.length, titlePaint, wrapWidth)
                .setAlignment(Layout.Alignment.ALIGN_NORMAL)
                .setIncludePad(false)
                .setMaxLines(2)
                .setEllipsize(TextUtils.TruncateAt.END)
                .setLineSpacing(4f, 1f)
                .build()
        }
        // Fades in over the first third and then stays.
        val appearance = ((time * 3.0).coerceIn(0.0, 1.0)).toFloat()
        val layout = titleLayout!!

        // The block sits above `safeBottom`, its height measured from the title layout plus
        // the subtitle row, and slides up into place as it appears.
        val clock = subtitle.clockText(time)
        val bottom = height - safeBottom
        // The 24 is the strip row and the 4 the gap above it; both are dropped when there is no
        // clock text.
        val blockTop = bottom - layout.height - (if (clock.isEmpty()) 0f else 24f) - (if (clock.isEmpty()) 0 else 4)
        // The offset is 16 times one minus the eased progress over the first third, so the block
        // settles at blockTop.
        val y = 16f * (1.0 - easeOutProgress(time, 1.0 / 3.0)).toFloat() + blockTop

        val checkpoint = canvas.save()
        canvas.translate(left, y)
        try {
            // Soft white glow beneath the crisp title.
            val outline = -1
            // The glow fades out after about 1.17 while the crisp pass stays; the crisp pass
            // sharpens from blur 2.5 to 0 as it appears.
            drawTitleLayer(outline, fadeAlpha(time) * appearance * 0.55f, 10f)
            drawTitleLayer(caption, appearance, (1f - appearance) * 2.5f)

            if (clock.isNotEmpty()) {
                // The same 4 gap that blockTop allows for.
                canvas.translate(0f, layout.height + 4f)
                val runnerHeight = 32f
                // The strip is clipped to its own band below the title.
                canvas.clipRect(0f, -runnerHeight / 4, blockWidth, runnerHeight)
                val glyphs = subtitle.buildGlyphs(time)
                // Each cell takes the wider of its new and previous text, as the drawing loop
                // does, so cells don't jump mid-roll.
                val stripWidth = glyphs.sumOf { glyph ->
                    maxOf(glyphPaint.measureText(glyph.text), glyphPaint.measureText(glyph.previous ?: "")).toDouble()
                }.toFloat()
                // An overflowing strip scrolls once the summary has been up for a while,
                // unless motion is reduced.
                val sinceSummary = time - subtitle.summaryStart - 1.1666666666666667 - 1.0
                val scroll = if (!reduceMotion && stripWidth > blockWidth + 0.5f && sinceSummary > 0.0) {
                    (sinceSummary * 24 % (32 + stripWidth)).toFloat()
                } else 0f
                // The strip's glow restarts from the summary once it is up; before that it runs
                // from time 0.
                val runnerTime = if (time >= subtitle.summaryStart && subtitle.summaryStart > 0.0) time - subtitle.summaryStart else time
                val runnerFade = fadeAlpha(runnerTime)
                val masked = script.fadeOverflow && !reduceMotion && stripWidth > blockWidth + 0.5f
                // The mask has to act on the strip alone, so the strip is drawn into an offscreen
                // layer first; -1 marks that there is no layer.
                val layer = if (masked) canvas.saveLayer(0f, -runnerHeight / 4, blockWidth, runnerHeight, null) else -1

                fun drawGlyphs(startX: Float) {
                    var x = startX

                    fun drawGlyph(char: String, baseline: Float, fraction: Float, color: Int, blur: Float) {
                        val paint = glyphPaint
                        paint.color = color
                        paint.alpha = (fraction * appearance * 255).toInt().coerceIn(0, 255)
                        paint.maskFilter = if (blur > 0) BlurMaskFilter(blur, BlurMaskFilter.Blur.NORMAL) else null
                        canvas.drawText(char, x, baseline, paint)
                    }

                    glyphs.forEach { glyph ->
                        val width = maxOf(glyphPaint.measureText(glyph.text), glyphPaint.measureText(glyph.previous ?: ""))
                        // Puts the top of the text at y 0.
                        val baseline = -glyphPaint.ascent()
                        // Soft white glow first, then the crisp glyph, as for the title.
                        drawGlyph(glyph.text, baseline, runnerFade * 0.55f, Color.WHITE, 10f)
                        val previous = glyph.previous
                        if (previous == null) {
                            drawGlyph(glyph.text, baseline, 1f, caption, (1f - appearance) * 2.5f)
                        } else {
                            // ROLL: the outgoing field rolls UP as the new one takes its place.
                            val newWeight = (glyph.elapsed / 0.3).coerceIn(0.0, 1.0).toFloat()
                            val roll = easeOutProgress(glyph.elapsed, 0.3).toFloat()
                            val blur = (1f - appearance) * 2.5f
                            drawGlyph(previous, baseline - 14f * roll, 1f - newWeight, caption, blur)
                            drawGlyph(glyph.text, baseline + 14f * (1f - roll), newWeight, caption, blur)
                        }
                        x += width
                    }
                }

                drawGlyphs(scroll)
                // An overflowing strip wraps: a second copy follows one lap behind.
                if (stripWidth > blockWidth + 0.5f) drawGlyphs(scroll - stripWidth - 32)
                // Fade both ends of an overflowing strip.
                if (masked) {
                    // At most a quarter of the width per end: width 300 gives 16/300, width 40
                    // gives 10/40, so the two ramps never overlap.
                    val ramp = min(16f, blockWidth / 4f) / blockWidth
                    val mask = markerPaint
                    mask.reset()
                    mask.shader = LinearGradient(
                        0f, 0f, blockWidth, 0f,
                        intArrayOf(0x00000000, 0xFF000000.toInt(), 0xFF000000.toInt(), 0x00000000),
                        floatArrayOf(0f, ramp, 1f - ramp, 1f),
                        Shader.TileMode.CLAMP,
                    )
                    // DST_IN keeps the strip only where the gradient is opaque.
                    mask.xfermode = PorterDuffXfermode(PorterDuff.Mode.DST_IN)
                    canvas.drawRect(0f, -runnerHeight / 4, blockWidth, runnerHeight, mask)
                    mask.reset()
                    // Restoring the layer composites the masked strip onto the canvas.
                    canvas.restoreToCount(layer)
                }
            }
        } finally {
            canvas.restoreToCount(checkpoint)
        }
    }
}
