/*
 * Builds emoji stickers and draws them. An emoji is rendered at three times its size, rotated by
 * an angle picked from its index, and given a white outline and a blurred drop shadow. The result
 * is remembered as one image, and PlanetEmojiSticker centres that image in a box of the requested
 * size.
 */
package com.eltatec.ui.component.main.screen

import android.graphics.Bitmap
import android.graphics.BlurMaskFilter
import android.graphics.Canvas
import android.graphics.Color as AndroidColor
import android.graphics.Paint
import android.graphics.PorterDuff
import android.graphics.PorterDuffColorFilter
import android.icu.text.BreakIterator
import androidx.compose.foundation.layout.size
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.dp
import kotlin.math.ceil
import kotlin.math.cos
import kotlin.math.roundToInt
import kotlin.math.sin

@Composable
fun PlanetEmojiSticker(
  art: PlanetStickerArt,
  size: Float,
  modifier: Modifier = Modifier,
) {
  // Offsets are in pixels; when the image is larger than the box they go negative, and it spills
  // evenly past each edge.
  androidx.compose.foundation.Canvas(
    modifier = modifier.size(size.dp),
    onDraw = {
      val drawSize = drawContext.size
      val artSize = art.image.width.toFloat()
      drawImage(
        image = art.image,
        dstOffset = IntOffset(
          x = ((drawSize.width - artSize) / 2f).roundToInt(),
          y = ((drawSize.height - artSize) / 2f).roundToInt(),
        ),
      )
    },
  )
}

// Renders the emoji at 3x into a rotated sticker with a white outline and a soft drop shadow.
@Composable
internal fun rememberPlanetStickerArt(
  text: String?,
  index: Int?,
  size: Float,
): PlanetStickerArt? {
  return remember(text, index, size) {
    if (text == null || index == null) {
      return@remember null
    }

    // Twice the emoji size plus 16 at 1x; size 24 gives 64, so the bitmap is 192 pixels square.
    val paintSize = ceil(size * 2f + 16f)
    val bitmapSize = (paintSize * 3f).toInt()
    val textPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
      textSize = size * 3f
      textAlign = Paint.Align.CENTER
      color = AndroidColor.WHITE
    }
    val textBitmap = Bitmap.createBitmap(bitmapSize, bitmapSize, Bitmap.Config.ARGB_8888)
    Canvas(textBitmap).apply {
      rotate(index.rotationForIndex(), bitmapSize / 2f, bitmapSize / 2f)
      // Ascent is negative and descent positive, so this puts the glyph's vertical middle at the
      // bitmap centre.
      val baseline = bitmapSize / 2f - (textPaint.descent() + textPaint.ascent()) / 2f
      drawText(text, bitmapSize / 2f, baseline, textPaint)
    }

    val pixels = IntArray(bitmapSize * bitmapSize)
    textBitmap.getPixels(pixels, 0, bitmapSize, 0, 0, bitmapSize, bitmapSize)
    // Row of the first pixel, in row-major order, whose alpha is over 24; null if the text drew
    // nothing.
    val firstVisibleY = pixels.indexOfFirst { AndroidColor.alpha(it) > 24 }
      .takeIf { it >= 0 }
      ?.let { it / bitmapSize }
    // Distance from the sticker centre to the top of the glyph, plus a small margin.
    val yOffset = (firstVisibleY?.let { y ->
      val contentTop = y.toFloat() / 3f
      (paintSize / 2f) - contentTop
    } ?: (size / 2f)) + 2f

    val outlinePaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
      colorFilter = PorterDuffColorFilter(AndroidColor.WHITE, PorterDuff.Mode.SRC_IN)
    }
    val outlineBitmap = Bitmap.createBitmap(bitmapSize, bitmapSize, Bitmap.Config.ARGB_8888)
    Canvas(outlineBitmap).apply {
      // Twelve white copies, 30 degrees apart at a 6-pixel radius (2 at 1x), form the outline;
      // SRC_IN keeps each pixel's alpha but turns it white. The original is drawn on top.
      repeat(12) { step ->
        val angle = Math.toRadians(index.rotationForIndex().toDouble()) + step * 2 * Math.PI / 12
        drawBitmap(
          textBitmap,
          (cos(angle) * 2.0 * 3.0).toFloat(),
          (sin(angle) * 2.0 * 3.0).toFloat(),
          outlinePaint,
        )
      }
      drawBitmap(textBitmap, 0f, 0f, null)
    }

    val shadowBitmap = Bitmap.createBitmap(bitmapSize, bitmapSize, Bitmap.Config.ARGB_8888)
    Canvas(shadowBitmap).apply {
      val shadowPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = AndroidColor.BLACK
        maskFilter = BlurMaskFilter(
          4.5f,
          BlurMaskFilter.Blur.NORMAL,
        )
      }
      val shadowOffset = IntArray(2)
      // The blur widens the mask, and shadowOffset receives the shift that keeps it lined up with
      // the outline.
      val shadowBitmapMask = outlineBitmap.extractAlpha(shadowPaint, shadowOffset)
      val shadowAngle = Math.toRadians(index.rotationForIndex().toDouble())
      // Shifts the shadow by (0, 6) turned through the sticker's angle, which is straight down in
      // the sticker's own frame, at about 30% black.
      drawBitmap(
        shadowBitmapMask,
        shadowOffset[0] - (sin(shadowAngle) * 2.0 * 3.0).toFloat(),
        shadowOffset[1] +
          (cos(shadowAngle) * 2.0 * 3.0).toFloat(),
        Paint().apply { color = AndroidColor.argb(77, 0, 0, 0) },
      )
      drawBitmap(outlineBitmap, 0f, 0f, null)
      shadowBitmapMask.recycle()
    }

    // Only shadowBitmap is kept; it now holds the shadow and outline together.
    textBitmap.recycle()
    outlineBitmap.recycle()

    PlanetStickerArt(
      image = shadowBitmap.asImageBitmap(),
      side = paintSize,
      topExtent = yOffset,
    )
  }
}

internal fun String?.firstGrapheme(): String? {
  if (isNullOrEmpty()) return null
  val iterator = BreakIterator.getCharacterInstance()
  iterator.setText(this)
  // ICU character breaks keep a multi-code-point emoji, such as one with a skin-tone modifier, in
  // one piece.
  val graphemes = buildList {
    var start = iterator.first()
    var end = iterator.next()
    while (end != BreakIterator.DONE) {
      add(substring(start, end))
      start = end
      end = iterator.next()
    }
  }
  return graphemes.firstOrNull { it.isNotEmpty() }
}

/**
 * Checks run in order, so 20 gives 10 rather than -4, 12 gives -4 rather than 6, 9 gives 6 and 7
 * gives -8.
 */
private fun Int.rotationForIndex(): Float =
  when {
    this % 5 == 0 -> 10f
    this % 4 == 0 -> -4f
    this % 3 == 0 -> 6f
    else -> -8f
  }
