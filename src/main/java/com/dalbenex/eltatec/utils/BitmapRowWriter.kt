/*
 * Turns a half-float RGBA bitmap into rows of big-endian 16-bit RGBA, one row per call, converting
 * colours through the given ColorSpace.Connector. Pixels are copied out in chunks of up to 32 rows
 * into a reused ByteBuffer. lastStartRow, rowStride and rowBuffer carry the current chunk from one
 * call to the next. A new chunk is fetched only when lastStartRow is negative or y is 32 or more
 * rows past it, so rows are requested in ascending y.
 */
package com.dalbenex.eltatec.utils

import android.graphics.Bitmap
import android.graphics.ColorSpace
import java.nio.ByteBuffer
import java.nio.ByteOrder
import kotlin.math.min
import kotlin.math.roundToInt

class BitmapRowWriter(
    private val rowStarter: () -> Unit,
    private var lastStartRow: Int,
    private val bitmap: Bitmap,
    private var rowStride: Int,
    private var rowBuffer: ByteBuffer?,
    private val rgbaScratch: FloatArray,
    private val rgbScratch: FloatArray,
    private val colorConnector: ColorSpace.Connector,
) : (Int, ByteArray) -> Unit {
    /**
     * rowStarter runs before every row. The row is read from the cached chunk at (y -
     * lastStartRow) * rowStride; for example, y=40 with lastStartRow=32 starts at 8 * rowStride.
     */
    override fun invoke(y: Int, row: ByteArray) {
        rowStarter()

        // 每 32 行取回一块像素。
        if (lastStartRow < 0 || y >= lastStartRow + 32) {
            lastStartRow = y
            // The chunk height is clipped at the bottom edge: with height 100 and y=96 the chunk
            // holds 4 rows.
            val chunk = Bitmap.createBitmap(bitmap, 0, y, bitmap.width, min(32, bitmap.height - y))
            try {
                rowStride = chunk.rowBytes
                // The old buffer is kept if it can hold the chunk; clear() resets its position so
                // copyPixelsToBuffer writes from byte 0.
                rowBuffer = (rowBuffer?.takeIf { it.capacity() >= chunk.byteCount }
                    ?: ByteBuffer.allocate(chunk.byteCount).order(ByteOrder.nativeOrder())).apply {
                    clear()
                    chunk.copyPixelsToBuffer(this)
                }
            } finally {
                // createBitmap may hand back the source bitmap itself, and the identity check
                // keeps that bitmap from being recycled.
                if (chunk !== bitmap) chunk.recycle()
            }
        }
        val data = requireNotNull(rowBuffer)
        var offset = (y - lastStartRow) * rowStride

        for (x in 0 until bitmap.width) {
            // 读取 RGBA 四个半精度通道
            for (channel in 0 until 4) {
                rgbaScratch[channel] = data.readHalfFloat(offset + channel * 2)
            }
            // Each source pixel takes 8 bytes, four 2-byte half floats.
            offset += 8
            val a = rgbaScratch[3].coerceIn(0f, 1f)
            for (channel in 0 until 3) {
                // Colour is divided by alpha only for premultiplied bitmaps, and zero alpha gives
                // black, so there is no division by zero.
                rgbScratch[channel] =
                    if (a > 0f) rgbaScratch[channel] / (if (bitmap.isPremultiplied) a else 1f) else 0f
            }
            colorConnector.transform(rgbScratch)
            val out = x * 8
            var channel = 0
            while (channel < 4) {
                val v = (if (channel == 3) a else rgbScratch[channel]).coerceIn(0f, 1f)
                // Each channel is clamped to 0..1 and scaled to 16 bits, high byte first: 0.5
                // gives 32768, written as 0x80, 0x00. row must hold width * 8 bytes.
                val v16 = (v * 65535f).roundToInt()
                row[out + channel * 2] = (v16 ushr 8).toByte()
                row[out + channel * 2 + 1] = v16.toByte()
                channel++
            }
        }
    }
}
