@file:JvmName("PlaybackPainterKt")

package com.dalbenex.eltatec.ui.component.main.screen.playback

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Color

import com.dalbenex.eltatec.R

import kotlin.math.ceil
import kotlin.math.exp
import kotlin.math.max
import kotlin.math.min
import kotlin.math.pow
import kotlin.math.roundToInt

/** Smallest Gaussian sigma: where the ramp is at zero the kernel stays finite and is close
 *  to a plain copy. */
private const val MIN_RADIUS = 0.01

/**
 * Crops the bottom `32 + rampHeight` units of [bitmap] (at [density] pixels per unit), shrinks
 * it to one pixel per two units and blurs it with a per-row Gaussian whose sigma follows an
 * easing curve over the last [rampHeight] units.
 */
fun blurBottomBand(bitmap: Bitmap, density: Float, rampHeight: Float): Bitmap {
    // One pixel per two units: 1080 px at density 2.7 is 400 units, so 200 px.
    val outWidth = max(1, (bitmap.width / density / 2f).roundToInt())
    // Capped at the bitmap's height.
    val cropHeight = min(bitmap.height, ((32 + rampHeight) * density).roundToInt())
    val outHeight = max(1, (cropHeight / density / 2f).roundToInt())
    val cropped = Bitmap.createBitmap(bitmap, 0, bitmap.height - cropHeight, bitmap.width, cropHeight)
    val scaled = Bitmap.createScaledBitmap(cropped, outWidth, outHeight, true)
    // Only the intermediate is recycled, never the caller's bitmap or the scaled one still in use.
    if (cropped !== bitmap && cropped !== scaled) {
        cropped.recycle()
    }
    val count = outWidth * outHeight
    val pixels = IntArray(count)
    scaled.getPixels(pixels, 0, outWidth, 0, 0, outWidth, outHeight)
    val horizontal = IntArray(count)
    val blurred = IntArray(count)
    // Row r sits at 2r units; the ramp starts at outHeight*2 - rampHeight. With a ramp of 48 and
    // 40 rows, row 16 gets 0 and row 39 gets about 0.96.
    val kernels = Array(outHeight) { row ->
        val sigma = max(
            MIN_RADIUS,
            smoothStep(((row * 2.0 - (outHeight * 2 - rampHeight)) / rampHeight).coerceIn(0.0, 1.0)) * 16,
        )
        // spread*sigma is 2*sigma^2, the Gaussian denominator; the radius covers two sigma either
        // side.
        val spread = sigma * 2.0
        val radius = ceil(spread).toInt()
        val size = radius * 2 + 1
        val weights = DoubleArray(size) { i -> exp(-(i - radius).toDouble().pow(2.0) / (spread * sigma)) }
        val total = weights.sum()
        // Normalised to sum 1, which keeps brightness and keeps channels within 0..255.
        weights.map { it / total }.toDoubleArray()
    }
    // Rows first, then columns; both passes use the destination row's kernel.
    convolvePass(outHeight, kernels, outWidth, pixels, horizontal, false)
    convolvePass(outHeight, kernels, outWidth, horizontal, blurred, true)
    val result = Bitmap.createBitmap(blurred, outWidth, outHeight, Bitmap.Config.ARGB_8888)
    if (scaled !== bitmap) {
        scaled.recycle()
    }
    return result
}

/** One separable pass over `rows` x `cols` pixels: along each row, or down each column when
 *  [transpose], using that row's kernel and clamping at the edges. The output is opaque. */
fun convolvePass(rows: Int, kernels: Array<DoubleArray>, cols: Int, src: IntArray, dst: IntArray, transpose: Boolean) {
    for (y in 0 until rows) {
        val kernel = kernels[y]
        val half = kernel.size / 2
        for (x in 0 until cols) {
            var r = 0.0
            var g = 0.0
            var b = 0.0
            for (k in kernel.indices) {
                val sx: Int; val sy: Int
                if (transpose) { sx = x; sy = (y + k - half).coerceIn(0, rows - 1) }
                else { sx = (x + k - half).coerceIn(0, cols - 1); sy = y }
                val pixel = src[sy * cols + sx]
                val w = kernel[k]
                r += (pixel shr 16 and 0xFF) * w
                g += (pixel shr 8 and 0xFF) * w
                b += (pixel and 0xFF) * w
            }
            // Alpha is dropped.
            dst[y * cols + x] = Color.rgb(r.roundToInt(), g.roundToInt(), b.roundToInt())
        }
    }
}

/** Formats a distance in metres, switching to kilometres from 1000 m on. */
fun formatDistance(context: Context, distanceMeters: Double): String =
    if (distanceMeters >= 1000.0) context.getString(R.string.playback_distance_km, distanceMeters / 1000)
    else context.getString(R.string.playback_distance_meters, distanceMeters)
