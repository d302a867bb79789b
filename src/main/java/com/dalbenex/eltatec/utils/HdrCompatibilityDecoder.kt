/*
 * Decodes images that carry an HDR gain map for Coil, or declines them by returning null. decode
 * admits one caller at a time through decodeSemaphore and reads the bytes through ChatTask. It
 * first tries a platform HDR decode when a color space or HEIF transfer value was reported.
 * Otherwise it splits the container into a base image and a gain map. On API 34 and up,
 * attachGainmap hangs a platform Gainmap on the base; below that, renderHdrBitmap applies the gain
 * in software. Images are checked against a 4,194,304-pixel cap, and HDR results are recorded in
 * rendered. Bitmaps are recycled on every failure path.
 */
package com.dalbenex.eltatec.utils

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.ColorSpace
import android.graphics.Gainmap
import android.graphics.Paint
import android.graphics.PorterDuff
import android.graphics.PorterDuffXfermode
import android.graphics.drawable.BitmapDrawable
import android.os.Build
import android.util.Half

import androidx.annotation.RequiresApi

import coil.decode.BitmapFactoryDecoder
import coil.decode.DecodeResult
import coil.decode.DecodeUtils
import coil.decode.ExifOrientationPolicy
import coil.decode.ImageSource
import coil.request.Options
import coil.size.Dimension
import coil.size.Scale
import coil.size.Size

import com.dalbenex.eltatec.ui.component.chat.ChatTask

import java.io.EOFException
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.util.Collections
import java.util.WeakHashMap
import java.util.concurrent.CancellationException
import java.util.function.DoubleUnaryOperator

import kotlin.coroutines.EmptyCoroutineContext
import kotlin.jvm.internal.Ref
import kotlin.math.ceil
import kotlin.math.floor
import kotlin.math.ln
import kotlin.math.max
import kotlin.math.min
import kotlin.math.pow

import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.runInterruptible
import kotlinx.coroutines.sync.Semaphore

import okio.BufferedSource
import okio.ByteString.Companion.encodeUtf8

object HdrCompatibilityDecoder {

    /**
     * A single permit, so at most one decode runs at a time. decode acquires it before its try and
     * releases it in the finally, so every acquire is paired with one release.
     */
    val decodeSemaphore = Semaphore(1)

    // Bitmaps rendered in HDR by this decoder; weak keys so the map doesn't keep them alive.
    val rendered = Collections.synchronizedMap(WeakHashMap<Bitmap, Boolean>())

    /**
     * Wraps the gain bitmap in a platform Gainmap and sets it on sdr, which changes sdr in place.
     * Without Apple headroom, the gain bitmap is used as given and the log2 metadata is raised to
     * ratios. With Apple headroom, the gain is first re-encoded on a log scale against the
     * headroom, and the ratios run from 1 to the headroom. In that case the incoming gain bitmap
     * is recycled, so callers must not touch it afterwards.
     */
    @RequiresApi(34)
    private fun attachGainmap(
        sdr: Bitmap,
        gain: Bitmap,
        metadata: HdrGainMetadata,
        ensureActive: () -> Unit,
    ) {
        val appleHeadroom = metadata.appleHeadroom
        val gainmapBitmap =
            if (appleHeadroom == null) {
                gain
            } else {
                // Apple gain maps are normalized against the headroom into an ARGB_8888 bitmap.
                val normalized =
                    IntArray(gain.width * gain.height)
                // A failed require throws IllegalArgumentException, which decode catches and turns
                // into null.
                require(gain.config == Bitmap.Config.ARGB_8888)
                // copyPixelsToBuffer lays out rows at rowBytes stride, so each pixel's first byte
                // sits at x * 4 + y * rowBytes; only that byte is read per pixel.
                val rgba8 = ByteBuffer.allocate(gain.byteCount).order(ByteOrder.nativeOrder())
                gain.copyPixelsToBuffer(rgba8)

                for (y in 0..<gain.height) {
                    // Checked once per row so that cancelling a large image is noticed before the
                    // loop finishes.
                    ensureActive()
                    for (x in 0..<gain.width) {
                        val appleGain =
                            metadata.applyGain(
                                1f,
                                (rgba8.get(x * 4 + y * gain.rowBytes).toInt() and 0xFF) / 255f,
                                appleHeadroom,
                                0
                            )
                        // Maps the gain onto 0..255 as a log fraction of the headroom. For
                        // example, with headroom 4 and appleGain 2, ln 2 / ln 4 = 0.5, times 255
                        // gives 127. A gain of 1 gives 0, and a gain equal to the headroom gives
                        // 255.
                        val normalizedGain =
                            (ln(appleGain) / ln(appleHeadroom)).times(255f).toInt()
                                .coerceIn(0, 255)

                        normalized[y * gain.width + x] =
                            Color.argb(
                                0xFF,
                                normalizedGain,
                                normalizedGain,
                                normalizedGain,
                            )
                    }
                }
                // The normalized copy replaces gain, so the original is recycled only on this
                // branch.
                Bitmap.createBitmap(normalized, gain.width, gain.height, Bitmap.Config.ARGB_8888)
                    .also { gain.recycle() }
            }

        val gainmap = Gainmap(gainmapBitmap)
        val min =
            if (appleHeadroom == null) {
                // Metadata stores log2 exponents, so 0 becomes ratio 1 and 3 becomes ratio 8.
                metadata.minimum.map { 2f.pow(it) }
            } else List(3) { 1f }
        val max =
            if (appleHeadroom == null) {
                metadata.maximum.map { 2f.pow(it) }
            } else List(3) { appleHeadroom }
        gainmap.setRatioMin(min[0], min[1], min[2])
        gainmap.setRatioMax(max[0], max[1], max[2])
        val gamma = metadata.gamma
        // Each gamma is passed as its reciprocal: 1 stays 1, and 2 becomes 0.5.
        gainmap.setGamma(1f / gamma[0], 1f / gamma[1], 1f / gamma[2])

        val baseOffset = metadata.baseOffset
        gainmap.setEpsilonSdr(baseOffset[0], baseOffset[1], baseOffset[2])

        val alternateOffset = metadata.alternateOffset
        gainmap.setEpsilonHdr(alternateOffset[0], alternateOffset[1], alternateOffset[2])

        // These are headroom exponents too. A baseHeadroom of 0 starts the transition at display
        // ratio 1, and an alternateHeadroom of 2 reaches full HDR at ratio 4.
        gainmap.minDisplayRatioForHdrTransition = 2f.pow(metadata.baseHeadroom)
        gainmap.displayRatioForFullHdr = 2f.pow(metadata.alternateHeadroom)

        sdr.gainmap = gainmap
    }

    /**
     * Sniffs a source for HDR gain-map markers and closes it through use, so the source cannot be
     * read afterwards. A JPEG counts as HDR when an APP2 "MPF" segment appears before the scan
     * data. Any other format counts when its first 1,048,576 bytes contain "tmap" or the Apple
     * hdrgainmap URN. Truncated input yields false.
     */
    fun isHdrSource(source: BufferedSource): Boolean {
        fun hasMpfBoxInJpeg(): Boolean {
            // Starts at 2 to count the SOI bytes already read. Each segment then adds its length
            // plus 2 marker bytes, so the scan stops after about 1,048,576 bytes of headers; fill
            // bytes are not counted.
            var position = 2
            // request(4) makes sure the marker and length bytes are buffered. The loop also ends
            // when the next byte is not 0xFF, meaning no marker follows.
            while (position < 1_048_576 && source.request(4) &&
                (source.readByte().toInt() and 0xFF) == 0xFF
            ) {
                var marker = source.readByte().toInt() and 0xFF
                // Skip fill bytes.
                while (marker == 0xFF && source.request(1)) {
                    marker = source.readByte().toInt() and 0xFF
                }

                // Reached the image data: no MPF box found.
                if (marker == 0xDA || marker == 0xD9) return false

                // okio's readShort is big-endian, as the JPEG length field is. The length counts
                // its own 2 bytes, so a value of 0 or 1 gives a negative payload and the scan
                // stops with false.
                val length = source.readShort().toInt() and 0xFFFF
                val payloadLength = length - 2
                if (payloadLength < 0 || !source.request(payloadLength.toLong())) return false

                // An APP2 segment beginning with the identifier "MPF\0".
                if (marker == 0xE2 && payloadLength >= 4 &&
                    source.rangeEquals(0L, "MPF\u0000".encodeUtf8())
                ) {
                    return true
                }
                source.skip(payloadLength.toLong())
                position += length + 2
            }
            return false
        }

        try {
            return source.use {
                // The first two bytes read big-endian; 0xFFD8 is the JPEG start-of-image marker.
                when (source.readShort().toInt() and 0xFFFF) {
                    0xFFD8 -> {
                        hasMpfBoxInJpeg()
                    }

                    else -> {
                        // Not a JPEG: look for "tmap" or Apple's hdrgainmap metadata in the first megabyte.
                        source.request(1_048_576L)
                        val header =
                            source.buffer.snapshot(min(source.buffer.size, 1_048_576L).toInt()).utf8()
                        (header.contains("tmap") ||
                                header.contains("urn:com:apple:photo:2020:aux:hdrgainmap"))
                    }
                }
            }
        } catch (e: EOFException) {
            // Truncated data: not an HDR image.
            return false
        }
    }

    /**
     * Applies the gain map in software and returns a new RGBA_F16 bitmap in linear extended sRGB.
     * sdr is read in strips of 32 rows. For each pixel, the gain is bilinearly sampled and applied
     * with a headroom of 2 through metadata.applyGain. Channels are then scaled so none exceeds 2,
     * converted to linear sRGB primaries, premultiplied, and drawn onto the result. sdr and gain
     * are left alive for the caller to recycle. On any throw, including cancellation, the result
     * is recycled and the exception rethrown.
     */
    fun renderHdrBitmap(
        sdr: Bitmap,
        gain: Bitmap,
        metadata: HdrGainMetadata,
        ensureActive: () -> Unit,
    ): Bitmap {
        // Failed preconditions throw IllegalArgumentException, which decode maps to null.
        require(sdr.config == Bitmap.Config.RGBA_F16)
        require(gain.config == Bitmap.Config.ARGB_8888)
        require(
            sdr.width.toLong() * sdr.height <= 4_194_304L &&
                    gain.width.toLong() * gain.height <= 4_194_304L
        )

        val linearNT = ColorSpace.get(ColorSpace.Named.LINEAR_EXTENDED_SRGB)
        // A null color space throws IllegalArgumentException from requireNotNull.
        val sdrCS = requireNotNull(sdr.colorSpace) as ColorSpace.Rgb
        // The SDR image's primaries over the half-float range.
        val workingCS =
            ColorSpace.Rgb(
                "Gain map working primaries",
                sdrCS.primaries,
                sdrCS.whitePoint,
                DoubleUnaryOperator { it },
                DoubleUnaryOperator { it },
                -65504f,
                65504f,
            )
        // Turns each encoded SDR channel into linear light before the gain is applied.
        val eotf = sdrCS.eotf
        // Converts linear values in the SDR primaries to linear extended sRGB.
        val workingToLinear = ColorSpace.connect(workingCS, linearNT)
        // The whole gain map is copied once; sampleChannel indexes into this buffer for every
        // pixel.
        val rgba8 = ByteBuffer.allocate(gain.byteCount).order(ByteOrder.nativeOrder())
        gain.copyPixelsToBuffer(rgba8)
        val rgb = FloatArray(3)
        val result =
            Bitmap.createBitmap(
                sdr.width,
                sdr.height,
                Bitmap.Config.RGBA_F16,
                sdr.hasAlpha(),
                linearNT
            )
                .apply {
                    density = sdr.density
                }
        try {
            val canvas = Canvas(result)
            val paint = Paint()
            // SRC mode makes each strip replace the destination pixels rather than blend with the
            // empty result.
            paint.xfermode = PorterDuffXfermode(PorterDuff.Mode.SRC)
            // Reused across strips and replaced only when a strip needs more bytes.
            var src: ByteBuffer? = null

            // Work in strips of 32 rows.
            for (partialTop in 0..<sdr.height step 32) {
                ensureActive()
                // The last strip may be shorter. For a height of 100, strips start at rows 0, 32,
                // 64 and 96, and the last one is 4 rows tall.
                val partialHeight = min(32, sdr.height - partialTop)
                // createBitmap can return sdr itself when the strip covers the whole image. That
                // is why only a distinct strip is recycled below.
                val partial =
                    Bitmap.createBitmap(
                        sdr,
                        /* x = */ 0,
                        /* y = */ partialTop,
                        /* width = */ sdr.width,
                        /* height = */ partialHeight
                    )
                val stride = partial.rowBytes
                val pixels =
                    try {
                        // Skip allocating a new ByteBuffer if the old one is big enough.
                        val buffer =
                            src?.takeIf { it.capacity() >= partial.byteCount }
                                ?: ByteBuffer.allocate(partial.byteCount)
                                    .order(ByteOrder.nativeOrder())
                                    .also { src = it }
                        // clear resets the position to 0, so the copy starts at the front even
                        // when the reused buffer is larger than this strip.
                        buffer.clear()
                        partial.copyPixelsToBuffer(buffer)
                        buffer
                    } finally {
                        if (partial !== sdr) {
                            partial.recycle()
                        }
                    }

                for (y in 0..<partialHeight) {
                    ensureActive()
                    // Maps pixel centres between the two sizes. With an sdr height of 100 and a
                    // gain height of 50, row 10 gives 10.5 × 0.5 − 0.5 = 4.75, so it blends gain
                    // rows 4 and 5 with weight 0.75. Row 0 gives −0.25, which floors to −1;
                    // sampleChannel clamps that to row 0.
                    val gainY = (partialTop + y + 0.5f) * gain.height / sdr.height - 0.5f
                    val gainYLow = floor(gainY).toInt()
                    val yLerp = gainY - gainYLow
                    for (x in 0..<sdr.width) {
                        // Each F16 pixel is 8 bytes with 2 per channel, so alpha sits at byte
                        // offset 6.
                        val srcX = x * 8 + y * stride
                        val alpha =
                            pixels.readHalfFloat(srcX + 6).coerceIn(0f, 1f)

                        val gainX = (x + 0.5f) * gain.width / sdr.width - 0.5f
                        val gainXLow = floor(gainX).toInt()
                        val xLerp = gainX - gainXLow
                        for (c in 0..<3) {
                            // Premultiplied values are divided by alpha to recover the colour. A
                            // pixel with zero alpha is treated as black.
                            val sdrLinear = if (alpha > 0f) pixels.readHalfFloat(srcX + c * 2) / (if (sdr.isPremultiplied) alpha else 1f) else 0f

                            val lowRow =
                                sampleChannel(rgba8, gain, gainXLow, gainYLow, c) * (1 - xLerp) +
                                        sampleChannel(rgba8, gain, gainXLow + 1, gainYLow, c) * xLerp

                            val highRow =
                                sampleChannel(rgba8, gain, gainXLow, gainYLow + 1, c) * (1 - xLerp) +
                                        sampleChannel(rgba8, gain, gainXLow + 1, gainYLow + 1, c) * xLerp

                            val channel = lowRow * (1 - yLerp) + highRow * yLerp
                            rgb[c] = metadata.applyGain(eotf.applyAsDouble(sdrLinear.toDouble()).toFloat(), channel, 2f, c)
                        }

                        // Scale down so that no channel exceeds 2.
                        val max = max(rgb[0], max(rgb[1], rgb[2]))
                        if (max > 2f) {
                            var c = 0
                            while (c < 3) {
                                rgb[c++] *= 2f / max
                            }
                        }

                        // Converts rgb in place from the working primaries to linear extended
                        // sRGB.
                        workingToLinear.transform(rgb)
                        // Premultiply by alpha and round to fp16.
                        var c = 0
                        while (c < 3) {
                            // Only offsets 0, 2 and 4 are rewritten, so the pixel's original alpha
                            // stays at offset 6. putShort uses the buffer's native order, which
                            // matches how copyPixelsToBuffer filled it.
                            pixels.putShort(srcX + c * 2, Half.toHalf(rgb[c++] * alpha))
                        }
                    }
                }

                // A strip-sized bitmap in the output format, used to carry the rewritten pixels
                // onto the canvas.
                val reformatted =
                    Bitmap.createBitmap(
                        sdr.width,
                        partialHeight,
                        Bitmap.Config.RGBA_F16,
                        sdr.hasAlpha(),
                        linearNT
                    )
                try {
                    // The buffer's layout assumes the source stride, so any difference in row
                    // padding is rejected here.
                    require(reformatted.rowBytes == stride)
                    reformatted.density = sdr.density
                    // rewind sets the position back to 0 so copyPixelsFromBuffer reads the strip
                    // from its first byte.
                    pixels.rewind()
                    reformatted.copyPixelsFromBuffer(pixels)
                    canvas.drawBitmap(reformatted, 0f, partialTop.toFloat(), paint)
                } finally {
                    reformatted.recycle()
                }
            }

            result.density = sdr.density

            ensureActive()
            // Registered only after the final cancellation check, so a cancelled render never
            // enters the map.
            rendered[result] = true
            return result
        } catch (e: Throwable) {
            result.recycle()
            throw e
        }
    }

    /**
     * Reads one channel of the gain map as a value from 0 to 1. Coordinates outside the bitmap are
     * clamped to the nearest edge. c indexes the byte within the pixel, so 0 to 2 select the three
     * colour bytes in buffer order.
     */
    private fun sampleChannel(rgba: ByteBuffer, src: Bitmap, x: Int, y: Int, c: Int): Float {
        val yy = y.coerceIn(0, src.height - 1)
        val xx = x.coerceIn(0, src.width - 1)
        return (rgba.get(xx * 4 + yy * src.rowBytes + c).toInt() and 0xFF) / 255f
    }

    /**
     * Predicts the size BitmapFactory will produce and rejects the image if the sampled size or
     * the final scaled size exceeds 4,194,304 pixels. Headers that give no positive dimensions
     * count as not fitting. For example, 8000×6000 with Size.ORIGINAL resolves to the original
     * dimensions with inSampleSize 1, giving 48,000,000 pixels, so it returns false.
     */
    private fun fitsDecodeLimit(bytes: ByteArray, options: Options): Boolean {
        val bounds =
            BitmapFactory.Options().apply {
                inJustDecodeBounds = true
            }
        BitmapFactory.decodeByteArray(bytes, 0, bytes.size, bounds)
        if (bounds.outWidth <= 0 || bounds.outHeight <= 0) return false

        val dstWidth = options.size.width.resolveDimension(options, bounds.outWidth)
        val dstHeight = options.size.height.resolveDimension(options, bounds.outHeight)

        val inSampleSize =
            DecodeUtils.calculateInSampleSize(
                bounds.outWidth,
                bounds.outHeight,
                dstWidth,
                dstHeight,
                options.scale
            )
        val sampledWidth = ceil(bounds.outWidth.toDouble() / inSampleSize)
        val sampledHeight = ceil(bounds.outHeight.toDouble() / inSampleSize)

        var scale = DecodeUtils.computeSizeMultiplier(
            sampledWidth,
            sampledHeight,
            dstWidth.toDouble(),
            dstHeight.toDouble(),
            options.scale
        )
        // With inexact sizes allowed, scale is capped at 1 so that upscaling is never counted
        // against the limit.
        if (options.allowInexactSize) scale = min(scale, 1.0)

        return sampledWidth * sampledHeight <= 4_194_304.0 &&
                ceil(sampledWidth * scale) * ceil(sampledHeight * scale) <= 4_194_304.0
    }

    /**
     * Pixel dimensions are used as given. Otherwise, an ORIGINAL size uses the source dimension,
     * FILL uses 1, and anything else uses Int.MAX_VALUE, so an unbounded side never forces a
     * reduction.
     */
    private fun Dimension.resolveDimension(
        options: Options,
        original: Int,
    ): Int =
        when (this) {
            is Dimension.Pixels -> px
            else -> when {
                options.size == Size.ORIGINAL -> original
                options.scale == Scale.FILL -> 1
                else -> Int.MAX_VALUE
            }
        }

    /**
     * Wraps the bytes in an okio Buffer and decodes them with Coil's BitmapFactoryDecoder with
     * EXIF rotation ignored. use closes the ImageSource afterwards.
     */
    private suspend fun decodePart(bytes: ByteArray, options: Options): DecodeResult =
        okio.Buffer()
            .write(bytes)
            .let { ImageSource(it, options.context) }
            .use {
                BitmapFactoryDecoder(
                    it,
                    options,
                    exifOrientationPolicy = ExifOrientationPolicy.IGNORE
                ).decode()
            }

    suspend fun decode(source: BufferedSource, options: Options): DecodeResult? {
        // The bounded-HDR path requires both the request parameter and API 31 or higher.
        val requestColorSpace =
            options.parameters.value<Boolean>("bounded-hdr-display") == true &&
                    Build.VERSION.SDK_INT >= Build.VERSION_CODES.S
        val nativeHdr = Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE

        // Acquired before the try, so the finally only ever releases a permit that was actually
        // taken.
        decodeSemaphore.acquire()
        try {
            val context = currentCoroutineContext()
            context.ensureActive()

            // Filled in while the source is read.
            val nativeColorSpace = Ref.ObjectRef<Any?>()
            val isHeif = Ref.BooleanRef()
            // runInterruptible runs the blocking read so that interrupting the thread surfaces as
            // cancellation. A null result makes decode decline the image.
            val bytes = runInterruptible(
                EmptyCoroutineContext,
                ChatTask(source, requestColorSpace, nativeColorSpace, isHeif, context),
            ) as ByteArray? ?: return null

            // Let the platform decode in HDR when the color space or the HEIF color primaries are known.
            val heifColorPrimaries = if (isHeif.element) HdrImageContainer.parseTransferCharacteristics(bytes) else null
            if (nativeHdr && (nativeColorSpace.element != null || heifColorPrimaries != null)) {
                val hasHeifPrimaries = heifColorPrimaries != null
                // A color space reported by ChatTask takes priority. Failing that, a HEIF transfer
                // value of 16 selects BT2020_PQ, and any other value selects BT2020_HLG.
                val rgb = nativeColorSpace.element as ColorSpace.Rgb? ?: ColorSpace.get(
                    if (heifColorPrimaries == 16) ColorSpace.Named.BT2020_PQ
                    else ColorSpace.Named.BT2020_HLG
                ) as ColorSpace.Rgb
                if (!fitsDecodeLimit(bytes, options)) return null
                var decoded: Bitmap? = null
                try {
                    // With HEIF primaries, the image is decoded into RGBA_1010102 tagged sRGB, and
                    // rgb is handed to toNativeHdr instead. Otherwise it is decoded into RGBA_F16
                    // in the reported space.
                    val nativeOptions =
                        options.copy(
                            config = if (hasHeifPrimaries) Bitmap.Config.RGBA_1010102 else Bitmap.Config.RGBA_F16,
                            colorSpace = if (hasHeifPrimaries) ColorSpace.get(ColorSpace.Named.SRGB) else rgb,
                            allowRgb565 = false,
                        )
                    val result = decodePart(bytes, nativeOptions)
                    val bitmap = (result.drawable as BitmapDrawable).bitmap
                    decoded = bitmap
                    context.ensureActive()
                    // If the platform did not honour the requested config, or gave no HDR RGB
                    // space, the decoder declines the image.
                    val usable = if (hasHeifPrimaries) {
                        bitmap.config == Bitmap.Config.RGBA_1010102
                    } else {
                        bitmap.config == Bitmap.Config.RGBA_F16 &&
                            with(NativeHdrPixels) { bitmap.colorSpace.asHdrRgbSpace() } != null
                    }
                    if (!usable) {
                        bitmap.recycle()
                        return null
                    }
                    val hardware = with(NativeHdrPixels) { bitmap.toNativeHdr(
                        if (hasHeifPrimaries) rgb else null,
                        EnsureActiveAction(0, context),
                    ) }
                    rendered[hardware] = true
                    return DecodeResult(
                        drawable = BitmapDrawable(options.context.resources, hardware),
                        isSampled = result.isSampled
                    ).also { bitmap.recycle() }
                } catch (e: CancellationException) {
                    // Cancellation is an IllegalStateException; rethrow it before the fallbacks below.
                    decoded?.recycle()
                    throw e
                } catch (e: IllegalArgumentException) {
                    decoded?.recycle()
                    return null
                } catch (e: IllegalStateException) {
                    decoded?.recycle()
                    return null
                } catch (e: Throwable) {
                    decoded?.recycle()
                    throw e
                }
            }

            // Split into the base image and its gain map.
            val split = HdrImageContainer.parseHdrImage(bytes) ?: return null
            if (!requestColorSpace) {
                // Without bounded HDR display only a tone-mapped primary image is decoded, without its gain map.
                if (!split.primaryIsToneMap) return null
                if (!fitsDecodeLimit(split.base, options)) return null
                return try {
                    // The base is decoded with the caller's own options. An IllegalStateException
                    // here yields null, while cancellation is still rethrown.
                    decodePart(split.base, options)
                } catch (e: CancellationException) {
                    throw e
                } catch (e: IllegalStateException) {
                    null
                }
            }

            var baseBitmap: Bitmap? = null
            var gainBitmap: Bitmap? = null
            try {
                context.ensureActive()
                // On API 34 and up, the whole file is decoded first. If the platform attached the
                // gain map itself, that result is returned unchanged.
                if (nativeHdr) {
                    // The platform may attach the gain map by itself.
                    if (!fitsDecodeLimit(bytes, options)) return null
                    val platformResult =
                        try {
                            decodePart(
                                bytes,
                                options.copy(config = Bitmap.Config.ARGB_8888, allowRgb565 = false)
                            )
                        } catch (e: IllegalStateException) {
                            null
                        }
                    val platformBitmap = (platformResult?.drawable as? BitmapDrawable)?.bitmap
                    baseBitmap = platformBitmap
                    context.ensureActive()
                    if (platformBitmap != null && platformBitmap.hasGainmap()) return platformResult
                    // The bitmap is recycled and the reference cleared, so the catch blocks will
                    // not recycle it a second time.
                    platformBitmap?.recycle()
                    baseBitmap = null
                }

                val basePart = split.base
                if (!fitsDecodeLimit(basePart, options)) return null

                // Below API 34 the gain map is applied in software to an F16 base.
                val baseConfig =
                    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.UPSIDE_DOWN_CAKE) Bitmap.Config.RGBA_F16 else Bitmap.Config.ARGB_8888
                val baseResult = decodePart(basePart, options.copy(config = baseConfig, allowRgb565 = false))
                val base = (baseResult.drawable as BitmapDrawable).bitmap
                baseBitmap = base
                // Checked again after decoding because the decoded size can differ from the
                // earlier estimate.
                if (base.width.toLong() * base.height > 4_194_304L) {
                    base.recycle()
                    return null
                }

                // The gain map is requested at the base's dimensions and in ARGB_8888, which is
                // the config both attachGainmap and renderHdrBitmap require.
                val gainOptions =
                    options.copy(
                        config = Bitmap.Config.ARGB_8888,
                        colorSpace = null,
                        size = Size(base.width, base.height),
                        allowRgb565 = false,
                    )
                val gainPart = split.gain
                if (!fitsDecodeLimit(gainPart, gainOptions)) {
                    base.recycle()
                    return null
                }
                val gain = (decodePart(gainPart, gainOptions).drawable as BitmapDrawable).bitmap
                gainBitmap = gain
                if (gain.width.toLong() * gain.height > 4_194_304L) {
                    base.recycle()
                    gain.recycle()
                    return null
                }
                context.ensureActive()

                val metadata = split.metadata
                val output =
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
                        attachGainmap(
                            base,
                            gain,
                            metadata,
                        ) { context.ensureActive() }
                        // The gain map now belongs to the base bitmap.
                        gainBitmap = null
                        base
                    } else {
                        renderHdrBitmap(
                            base,
                            gain,
                            metadata,
                        ) { context.ensureActive() }.also { if (it !== base) base.recycle() }
                    }
                // Ownership of the bitmap passes to the result, so the catch blocks must no longer
                // recycle it.
                baseBitmap = null
                val decodeResult = DecodeResult(
                    drawable = BitmapDrawable(options.context.resources, output),
                    isSampled = baseResult.isSampled
                )
                // Still set only on the software path, where renderHdrBitmap does not recycle the
                // gain map.
                gainBitmap?.recycle()
                return decodeResult
            } catch (e: CancellationException) {
                // Cancellation is an IllegalStateException; rethrow it before the fallbacks below.
                baseBitmap?.recycle()
                gainBitmap?.recycle()
                throw e
            } catch (e: IllegalArgumentException) {
                baseBitmap?.recycle()
                gainBitmap?.recycle()
                return null
            } catch (e: IllegalStateException) {
                baseBitmap?.recycle()
                gainBitmap?.recycle()
                return null
            } catch (e: Throwable) {
                baseBitmap?.recycle()
                gainBitmap?.recycle()
                throw e
            }
        } finally {
            // Released on every exit, including early returns and exceptions, so later decodes are
            // never blocked.
            decodeSemaphore.release()
        }
    }

}
