/*
 * Writes an RGBA_F16 bitmap as a PNG with 16 bits per channel in Display P3, with an embedded ICC
 * profile. The profile comes from JPEG-compressing a 1x1 Display P3 bitmap and passing the bytes
 * to AvatarColorProfile.extractIccProfile. Pixels are copied once into a buffer. Each row is then
 * un-premultiplied, converted to Display P3 and quantized to big-endian 16-bit samples. Chunks go
 * out in this order: signature, IHDR, iCCP, one IDAT per compressed block, then IEND.
 * checkCancellation runs at the start, before the pixel copy and at the end.
 */
package com.dalbenex.eltatec.utils

import android.graphics.Bitmap
import android.graphics.ColorSpace
import android.util.Half
import java.io.ByteArrayOutputStream
import java.io.DataOutputStream
import java.io.OutputStream
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.util.zip.Deflater
import java.util.zip.DeflaterOutputStream

internal fun encode(bitmap: Bitmap, output: OutputStream, checkCancellation: () -> Unit) {
    require(bitmap.config == Bitmap.Config.RGBA_F16)
    checkCancellation()
    // The template bitmap is recycled even when compressing or extracting fails.
    val profile = Bitmap.createBitmap(
        1,
        1,
        Bitmap.Config.ARGB_8888,
        false,
        ColorSpace.get(ColorSpace.Named.DISPLAY_P3),
    ).let { template ->
        try {
            val bytes = ByteArrayOutputStream()
            check(template.compress(Bitmap.CompressFormat.JPEG, 100, bytes))
            AvatarColorProfile.extractIccProfile(bytes.toByteArray())
        } finally {
            template.recycle()
        }
    }
    // Throws when the bitmap has no color space; otherwise the connector maps its colors into
    // Display P3.
    val connector = ColorSpace.connect(requireNotNull(bitmap.colorSpace), ColorSpace.get(ColorSpace.Named.DISPLAY_P3))
    val red = FloatArray(3)
    val rgba = FloatArray(4)
    // Filled lazily on the first row, so the single pixel copy happens after the size checks and
    // header chunks are written.
    var source: ByteBuffer? = null
    var sourceRow = -1
    var sourceStride = 0
    val width = bitmap.width
    val height = bitmap.height
    // Converts one half-float row into 16-bit big-endian straight RGBA in Display P3.
    val writeRow = { y: Int, row: ByteArray ->
        if (sourceRow < 0) {
            checkCancellation()
            // Native byte order matches how the bitmap stores its half floats, so getShort reads
            // them back unchanged.
            val buffer = ByteBuffer.allocate(bitmap.rowBytes * height).order(ByteOrder.nativeOrder())
            bitmap.copyPixelsToBuffer(buffer)
            source = buffer
            sourceStride = bitmap.rowBytes
        }
        sourceRow = y
        val pixels = checkNotNull(source)
        for (x in 0 until width) {
            // Each pixel is four 2-byte halves in R, G, B, A order; for example, x 3 on row 2 with
            // stride 800 starts at byte 1624.
            val offset = y * sourceStride + x * 8
            for (channel in 0 until 4) {
                rgba[channel] = Half.toFloat(pixels.getShort(offset + channel * 2))
            }
            // Alpha is clamped first, and premultiplied colors are then divided by it: a stored
            // 0.25 with alpha 0.5 becomes 0.5, while alpha 0 gives 0.
            val alpha = rgba[3].coerceIn(0f, 1f)
            for (channel in 0 until 3) {
                red[channel] = when {
                    !bitmap.isPremultiplied -> rgba[channel]
                    alpha > 0f -> rgba[channel] / alpha
                    else -> 0f
                }
            }
            connector.transform(red)
            for (channel in 0 until 4) {
                val value = if (channel < 3) red[channel] else alpha
                // Rounds to 16 bits, so 1.0 becomes 65535 and 0.5 becomes 32768.
                val sample = (value.coerceIn(0f, 1f) * 65535f + 0.5f).toInt()
                // High byte first, as PNG stores 16-bit samples big-endian.
                row[x * 8 + channel * 2] = (sample shr 8).toByte()
                row[x * 8 + channel * 2 + 1] = sample.toByte()
            }
        }
    }
    // At 8 bytes per pixel, 12,582,912 pixels is exactly 96 MiB, matching the message.
    require(width > 0 && height > 0 && width.toLong() * height <= 12_582_912L) {
        "Export exceeds the 96 MiB bitmap budget"
    }
    require(profile.size in 128..1_048_576)
    val data = DataOutputStream(output)
    // The PNG signature.
    data.write(byteArrayOf(0x89.toByte(), 'P'.code.toByte(), 'N'.code.toByte(), 'G'.code.toByte(), 0x0D, 0x0A, 0x1A, 0x0A))
    ByteArrayOutputStream().let { bytes ->
        DataOutputStream(bytes).run {
            // IHDR fields are width, height and bit depth 16, then colour type 6 (RGBA); the
            // compression, filter and interlace methods are all 0.
            writeInt(width)
            writeInt(height)
            writeByte(16)
            writeByte(6)
            writeByte(0)
            writeByte(0)
            writeByte(0)
        }
        bytes.toByteArray().let { data.writeChunk("IHDR", it, it.size) }
    }
    // iCCP: the profile's name, a null separator and compression method 0 (zlib), then the profile.
    ByteArrayOutputStream().apply { write("Display P3\u0000\u0000".toByteArray(Charsets.ISO_8859_1)) }.let { bytes ->
        DeflaterOutputStream(bytes).use { it.write(profile) }
        bytes.toByteArray().let { data.writeChunk("iCCP", it, it.size) }
    }
    // Every block of compressed pixel data becomes its own chunk.
    val blocks = object : OutputStream() {
        override fun write(b: Int) {
            write(byteArrayOf(b.toByte()), 0, 1)
        }

        override fun write(b: ByteArray, off: Int, len: Int) {
            if (len > 0) {
                b.copyOfRange(off, off + len).let { data.writeChunk("IDAT", it, it.size) }
            }
        }
    }
    val deflater = Deflater()
    try {
        DeflaterOutputStream(blocks, deflater).let { zlib ->
            val row = ByteArray(width * 8)
            repeat(height) { y ->
                writeRow(y, row)
                // Each scanline starts with filter type 0, so its bytes are stored unfiltered.
                zlib.write(0)
                zlib.write(row)
            }
            // Pushes the last compressed bytes through blocks as a final IDAT before IEND is
            // written.
            zlib.finish()
            blocks.flush()
        }
        data.writeChunk("IEND", ByteArray(0), 0)
    } finally {
        // Frees the deflater's native memory whether or not encoding succeeded, since the zlib
        // stream itself is never closed.
        deflater.end()
    }
    checkCancellation()
}
