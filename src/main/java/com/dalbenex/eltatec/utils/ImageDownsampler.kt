/*
 * Header listener that picks a decode size before ImageDecoder reads any pixels. Kind 0 caps the
 * long edge at 1200 px and any other kind at 64 px, and both force a software bitmap.
 */
package com.dalbenex.eltatec.utils

import android.graphics.ColorSpace
import android.graphics.ImageDecoder

import kotlin.math.max
import kotlin.math.roundToInt

class ImageDownsampler(val kind: Int) : ImageDecoder.OnHeaderDecodedListener {
    override fun onHeaderDecoded(decoder: ImageDecoder, info: ImageDecoder.ImageInfo, source: ImageDecoder.Source) {
        when (kind) {
            0 -> {
                val w = info.size.width
                val h = info.size.height
                // Non-positive dimensions throw IllegalArgumentException. Scale never exceeds 1,
                // so small images are not enlarged, while 4000x3000 becomes 1200x900.
                require(w > 0 && h > 0)
                val longEdge = max(w, h).toDouble()
                val scale = minOf(1.0, 1200.0 / longEdge)
                val nw = (w * scale).roundToInt().coerceAtLeast(1)
                val nh = (h * scale).roundToInt().coerceAtLeast(1)
                decoder.allocator = ImageDecoder.ALLOCATOR_SOFTWARE
                decoder.setTargetSize(nw, nh)
            }
            else -> {
                val edge = info.size
                // Sizes here are truncated and kept at least 1, so 1000x250 becomes 64x16; the
                // output is also converted to sRGB.
                val scale = minOf(1.0, 64.0 / max(edge.width, edge.height))
                decoder.setTargetSize(
                    maxOf(1, (edge.width * scale).toInt()),
                    maxOf(1, (edge.height * scale).toInt())
                )
                decoder.allocator = ImageDecoder.ALLOCATOR_SOFTWARE
                decoder.setTargetColorSpace(ColorSpace.get(ColorSpace.Named.SRGB))
            }
        }
    }
}
