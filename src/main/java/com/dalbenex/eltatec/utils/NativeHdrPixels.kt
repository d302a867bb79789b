/*
 * Converts a PQ- or HLG-encoded bitmap, stored as RGBA_F16 or packed RGBA_1010102, into a new
 * RGBA_F16 bitmap in linear extended sRGB. The source is processed in strips of 32 rows. For each
 * strip, pixels are copied into a byte buffer and decoded one by one: un-premultiply, apply the
 * source EOTF, then convert primaries. The results are premultiplied again and written as half
 * floats, then drawn onto the output through a temporary strip bitmap. asHdrRgbSpace decides which
 * colour spaces count as HDR and supplies the transfer function used per pixel. Read and write
 * buffers are reused across strips while they are large enough.
 */
package com.dalbenex.eltatec.utils

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.ColorSpace
import android.graphics.Paint
import android.graphics.PorterDuff
import android.graphics.PorterDuffXfermode
import android.util.Half
import androidx.annotation.RequiresApi
import java.nio.ByteBuffer
import java.nio.ByteOrder

@RequiresApi
object NativeHdrPixels {
    fun Bitmap.toNativeHdr(
        outputRgbSpace: ColorSpace.Rgb?,
        ensureActive: EnsureActiveAction,
    ): Bitmap {
        require(config == Bitmap.Config.RGBA_F16 || config == Bitmap.Config.RGBA_1010102)
        // Width times height is computed as a Long, so it cannot overflow Int before the 4194304
        // pixel limit is compared.
        require(width.toLong() * height <= 4194304L)

        val isRgba1010102 = config == Bitmap.Config.RGBA_1010102
        // Packed input must be tagged sRGB, and the caller must supply the HDR space that its bits
        // are decoded with; that space then replaces the tag.
        if (isRgba1010102) {
            require(outputRgbSpace != null)
            require(colorSpace == ColorSpace.get(ColorSpace.Named.SRGB))
        }

        val inputColorSpace = outputRgbSpace ?: colorSpace
        // Throws unless the chosen space has PQ or HLG transfer parameters, because its eotf is
        // what linearises each channel below.
        val hdrRgbSpace = requireNotNull(inputColorSpace.asHdrRgbSpace())
        val nativeSpace = ColorSpace.get(ColorSpace.Named.LINEAR_EXTENDED_SRGB)
        // Same primaries as the source, identity transfer: values are already linear here
        val toNative = ColorSpace.connect(
            ColorSpace.Rgb("Native HDR linear primaries", hdrRgbSpace.primaries,
                hdrRgbSpace.whitePoint, { it }, { it }, -65504f, 65504f),
            nativeSpace,
        )
        val output = Bitmap.createBitmap(width, height, Bitmap.Config.RGBA_F16, hasAlpha(), nativeSpace)
        try {
            output.density = density
            val canvas = Canvas(output)
            // SRC mode makes each drawn strip replace the output pixels instead of blending with
            // them.
            val paint = Paint().apply { xfermode = PorterDuffXfermode(PorterDuff.Mode.SRC) }
            val straightColor = FloatArray(3)
            var sourceBytes: ByteBuffer? = null
            if (isRgba1010102) {
                // The packed bitmap is copied whole, once, so strips index into it with absolute
                // row offsets.
                sourceBytes = ByteBuffer.allocate(byteCount).order(ByteOrder.nativeOrder())
                copyPixelsToBuffer(sourceBytes)
            }
            var readBuffer: ByteBuffer? = null
            var writeBuffer: ByteBuffer? = null
            val tileHeight = 32
            // The last strip takes the remainder: for example, height 100 gives strips of 32, 32,
            // 32 and 4 rows.
            for (top in 0 until height step tileHeight) {
                ensureActive()
                val rows = minOf(tileHeight, height - top)
                val readBytes: ByteBuffer
                val sourceRowBytes: Int
                if (sourceBytes != null) {
                    readBytes = sourceBytes
                    sourceRowBytes = rowBytes
                } else {
                    // createBitmap may return this same bitmap when the strip covers all of it, so
                    // the finally block recycles only a distinct copy.
                    val tile = Bitmap.createBitmap(this, 0, top, width, rows)
                    try {
                        sourceRowBytes = tile.rowBytes
                        // The read buffer is reused while its capacity suffices, and clear resets
                        // its position so the copy starts at offset 0.
                        readBytes = readBuffer
                            ?.takeIf { it.capacity() >= tile.byteCount }
                            ?: ByteBuffer.allocate(tile.byteCount)
                                .order(ByteOrder.nativeOrder())
                                .also { readBuffer = it }
                        readBytes.clear()
                        tile.copyPixelsToBuffer(readBytes)
                    } finally {
                        if (tile !== this) tile.recycle()
                    }
                }
                // Four half floats per pixel: for example, width 1000 gives 8000 bytes per output
                // row.
                val outputRowBytes = width * Float.SIZE_BYTES * 2
                // F16 input is overwritten in place, each pixel after it has been read. Packed
                // input needs a separate buffer because its pixels are 4 bytes, not 8.
                val outputBytes = if (!isRgba1010102) readBytes else writeBuffer
                    ?.takeIf { it.capacity() >= outputRowBytes * rows }
                    ?: ByteBuffer.allocate(outputRowBytes * rows)
                        .order(ByteOrder.nativeOrder())
                        .also { writeBuffer = it }
                for (localY in 0 until rows) {
                    ensureActive()
                    for (x in 0 until width) {
                        val sourceIndex = if (isRgba1010102) {
                            ((top + localY) * sourceRowBytes) + x * Int.SIZE_BYTES
                        } else {
                            (localY * sourceRowBytes) + x * 8
                        }
                        // RGBA_1010102 packs R, G, B in 10 bits each and alpha in the top 2 bits
                        val packed = if (isRgba1010102) readBytes.getInt(sourceIndex) else 0
                        // The 2-bit alpha maps 0..3 to 0, 1/3, 2/3 and 1. Half-float alpha sits in
                        // the fourth component and is clamped to 0..1.
                        val alpha = if (isRgba1010102) {
                            (packed ushr 30) / 3f
                        } else {
                            readBytes.readHalfFloat(sourceIndex + 6).coerceIn(0f, 1f)
                        }
                        require(!alpha.isInfinite() && !alpha.isNaN())
                        // Each 10-bit channel is divided by 1023, so 512 gives about 0.5005. Alpha
                        // 0 forces the channel to 0, so there is never a division by zero.
                        repeat(3) { channel ->
                            val componentSize = if (isRgba1010102) {
                                ((packed ushr (channel * 10)) and 1023) / 1023f
                            } else {
                                readBytes.readHalfFloat(sourceIndex + channel * Short.SIZE_BYTES)
                            }
                            // Un-premultiply before applying the transfer function
                            val straight = if (alpha > 0f) componentSize / (if (isPremultiplied) alpha else 1f) else 0f
                            require(!straight.isInfinite() && !straight.isNaN())
                            // The source EOTF turns the encoded value into linear light before the
                            // primaries are converted.
                            straightColor[channel] = hdrRgbSpace.eotf.applyAsDouble(straight.toDouble()).toFloat()
                        }
                        straightColor.limitHdrPeak()
                        toNative.transform(straightColor)
                        straightColor.limitHdrPeak()
                        // Each colour is premultiplied again by alpha and stored as a half float,
                        // RGB first and alpha last.
                        val destinationIndex = localY * outputRowBytes + x * Short.SIZE_BYTES * 4
                        repeat(3) { channel ->
                            outputBytes.putShort(
                                destinationIndex + channel * Short.SIZE_BYTES,
                                Half.toHalf(straightColor[channel] * alpha),
                            )
                        }
                        outputBytes.putShort(
                            destinationIndex + 3 * Short.SIZE_BYTES,
                            Half.toHalf(alpha),
                        )
                    }
                }
                val tile = Bitmap.createBitmap(width, rows, Bitmap.Config.RGBA_F16, hasAlpha(), nativeSpace)
                try {
                    // copyPixelsFromBuffer relies on the strip's row stride matching the layout
                    // written above.
                    require(tile.rowBytes == outputRowBytes)
                    tile.density = density
                    // Absolute puts leave the position wherever the earlier copy left it, so it is
                    // reset before the pixels are copied out.
                    outputBytes.rewind()
                    tile.copyPixelsFromBuffer(outputBytes)
                    canvas.drawBitmap(tile, 0f, top.toFloat(), paint)
                } finally {
                    tile.recycle()
                }
            }
            // ensureActive runs before each strip, before each row, and once more here, before the
            // output is returned.
            ensureActive()
            return output
        } catch (throwable: Throwable) {
            // Any failure, including one raised by ensureActive, recycles the unreturned output
            // before rethrowing.
            output.recycle()
            throw throwable
        }
    }

    /**
     * Returns the space itself only when it is an Rgb space whose transfer parameters equal those
     * of BT2020_PQ or BT2020_HLG. Null, non-RGB spaces and spaces without transfer parameters give
     * null.
     */
    fun ColorSpace?.asHdrRgbSpace(): ColorSpace.Rgb? {
        val rgb = this as? ColorSpace.Rgb ?: return null
        val transfer = rgb.transferParameters ?: return null
        val pq = ColorSpace.get(ColorSpace.Named.BT2020_PQ) as ColorSpace.Rgb
        val hlg = ColorSpace.get(ColorSpace.Named.BT2020_HLG) as ColorSpace.Rgb
        return rgb.takeIf {
            transfer == pq.transferParameters || transfer == hlg.transferParameters
        }
    }
}
