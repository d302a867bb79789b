/*
 * Decodes an image for Coil, applying its EXIF orientation itself and optionally an HDR display
 * transform. The orientation is read first and shapes the decode options: the target size axes are
 * swapped when the orientation swaps them, and a HARDWARE config is replaced with ARGB_8888.
 * Decoding tries HdrCompatibilityDecoder and falls back to BitmapFactoryDecoder with EXIF handling
 * turned off. The bitmap is then rotated or flipped, possibly HDR-transformed, and wrapped in a
 * drawable. A semaphore shared through the Factory caps how many decodes run at once.
 */
package com.dalbenex.eltatec.utils

import android.graphics.Bitmap
import android.graphics.drawable.BitmapDrawable
import android.os.Build
import coil.ImageLoader
import coil.decode.BitmapFactoryDecoder
import coil.decode.DecodeResult
import coil.decode.Decoder
import coil.decode.ExifOrientationPolicy
import coil.fetch.SourceResult
import coil.request.Options
import coil.size.Size
import kotlin.coroutines.coroutineContext
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.runInterruptible
import kotlinx.coroutines.sync.Semaphore
import kotlinx.coroutines.sync.withPermit

class ColorPreservingExifDecoder(
    internal val sourceResult: SourceResult,
    private val options: Options,
    private val parallelism: Semaphore,
) : Decoder {

    override suspend fun decode(): DecodeResult {
        parallelism.withPermit {
            // Always holds the bitmap this call currently owns, so the catch block can recycle it
            // on failure or cancellation.
            var bitmap: Bitmap? = null
            try {
                val orientation = runInterruptible {
                    DeferredAction(this, 3)() as ExifBitmapOrientation?
                }
                val decodingOptions = if (orientation == null) {
                    options
                } else {
                    // The size is swapped to match the stored pixels: a 400x300 request with an
                    // axis-swapping orientation decodes at 300x400, which becomes 400x300 after
                    // rotation.
                    val decodingSize = if (orientation.swapsAxes) {
                        Size(options.size.height, options.size.width)
                    } else {
                        options.size
                    }
                    options.copy(
                        config = if (options.config == Bitmap.Config.HARDWARE) {
                            Bitmap.Config.ARGB_8888
                        } else {
                            options.config
                        },
                        size = decodingSize,
                    )
                }

                // 先尝试兼容解码路径；返回 null 时 fallback 到 BitmapFactoryDecoder。
                val decoded = HdrCompatibilityDecoder.decode(
                    source = sourceResult.source.source(),
                    options = decodingOptions,
                ) ?: BitmapFactoryDecoder(
                    source = sourceResult.source,
                    options = decodingOptions,
                    exifOrientationPolicy = ExifOrientationPolicy.IGNORE,
                ).decode()
                val decodedBitmap = (decoded.drawable as BitmapDrawable).bitmap
                bitmap = decodedBitmap
                // Checked after decoding so a cancelled request stops before rotation; the bitmap
                // is already tracked, so it is recycled on the way out.
                coroutineContext.ensureActive()

                bitmap = if (orientation == null) {
                    decodedBitmap
                } else {
                    // applyExifOrientation returns the same instance when no transform is needed,
                    // so the original is recycled only when a new bitmap was produced.
                    decodedBitmap.applyExifOrientation(orientation).also { orientedBitmap ->
                        if (orientedBitmap != decodedBitmap) {
                            // 旋转后的新 Bitmap 继承原 Bitmap 的 rendered 标记
                            val rendered = HdrCompatibilityDecoder.rendered
                            if (rendered[decodedBitmap] == true) {
                                rendered[orientedBitmap] = true
                            }
                            decodedBitmap.recycle()
                        }
                    }
                }

                // Runs only on API level 34 and only when the request sets the bounded-hdr-display
                // parameter to true; the unswapped size fits because the bitmap is already
                // upright.
                if (Build.VERSION.SDK_INT == Build.VERSION_CODES.UPSIDE_DOWN_CAKE &&
                    options.parameters.value<Boolean>("bounded-hdr-display") == true
                ) {
                    val hdrBitmap = HdrDisplayTransformation.transform(
                        bitmap,
                        options.size,
                    )
                    // The identity check keeps the bitmap from being recycled when the transform
                    // hands back its own input.
                    if (hdrBitmap != bitmap) {
                        bitmap.recycle()
                        bitmap = hdrBitmap
                    }
                }
                coroutineContext.ensureActive()

                return DecodeResult(
                    drawable = BitmapDrawable(options.context.resources, bitmap),
                    isSampled = decoded.isSampled,
                )
            } catch (e: Throwable) {
                bitmap?.recycle()
                throw e
            }
        }
    }

    class Factory : Decoder.Factory {
        /**
         * One semaphore per factory, shared by every decoder it creates, so at most four decodes
         * from that factory run at once.
         */
        private val semaphore = Semaphore(4)

        override fun create(
            result: SourceResult,
            options: Options,
            imageLoader: ImageLoader,
        ): Decoder = ColorPreservingExifDecoder(
            sourceResult = result,
            options = options,
            parallelism = semaphore,
        )
    }
}
