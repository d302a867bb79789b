/*
 * Makes BlurHash strings for image files and packs them into multipart form fields.
 * generateBlurHashForFile decodes each file into a small software bitmap, draws it over white,
 * reads the ARGB ints and passes them to encodeBlurHash. Any exception thrown along the way yields
 * null. encodeBlurHash projects linear RGB onto a 4×4 cosine basis, quantises the terms and writes
 * them in base 83 through encode83.
 */
package com.dalbenex.eltatec.utils

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.ImageDecoder
import java.io.File
import kotlin.math.PI
import kotlin.math.abs
import kotlin.math.cos
import kotlin.math.floor
import kotlin.math.sign
import kotlin.math.sqrt
import okhttp3.MultipartBody

/**
 * 客户端上传预览：
 *   - 图片 → ImageDecoder 解码 → 铺白底 → BlurHash 编码（4×4 分量）→ blurHash 字符串
 *   - 拿不到结果（损坏文件、编解码不支持、尺寸不符等）→ blurHash="" + previewVersion=""
 *
 * 内置 BlurHash 编码器，避免额外依赖。
 */
object UploadPreview {

    /**
     * Each hash adds two parts, in order. For ["abc", null] the parts are blurHash=abc,
     * previewVersion=1, blurHash="" and previewVersion="".
     */
    fun buildPreviewParts(hashes: List<String?>): ArrayList<MultipartBody.Part> =
        ArrayList<MultipartBody.Part>().apply {
            hashes.forEach { h ->
                add(MultipartBody.Part.createFormData("blurHash", h.orEmpty()))
                add(MultipartBody.Part.createFormData("previewVersion", if (h.isNullOrEmpty()) "" else "1"))
            }
        }

    fun generateBlurHashForFile(file: File): String? = runCatching {
        val source = ImageDecoder.createSource(file)
        val bitmap = ImageDecoder.decodeBitmap(source) { decoder, info, _ ->
            // 软件分配以便读取像素，并缩到编码器接受的边长（不超过 64）
            decoder.allocator = ImageDecoder.ALLOCATOR_SOFTWARE
            // Scaling keeps the aspect ratio with the long side at 64: 4000×3000 becomes 64×48,
            // and 10×5000 becomes 1×64 because a zero width is raised to 1.
            val longest = maxOf(info.size.width, info.size.height)
            if (longest > 64) {
                decoder.setTargetSize(
                    (info.size.width * 64 / longest).coerceAtLeast(1),
                    (info.size.height * 64 / longest).coerceAtLeast(1),
                )
            }
        }
        try {
            val opaque = Bitmap.createBitmap(bitmap.width, bitmap.height, Bitmap.Config.ARGB_8888)
            try {
                val canvas = Canvas(opaque)
                // The white fill means transparent areas hash as white. The encoder reads only the
                // RGB bits.
                canvas.drawColor(Color.WHITE)
                canvas.drawBitmap(bitmap, 0f, 0f, null)
                val pixels = IntArray(opaque.width * opaque.height)
                opaque.getPixels(pixels, 0, opaque.width, 0, 0, opaque.width, opaque.height)
                encodeBlurHash(opaque.width, opaque.height, pixels)
            } finally {
                opaque.recycle()
            }
        } finally {
            bitmap.recycle()
        }
    }.getOrNull()

    // —— BlurHash 内置编码 ——

    private const val BLUR_HASH_CHARS =
        "0123456789ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz#\$%*+,-.:;=?@[]^_{|}~"

    fun encodeBlurHash(width: Int, height: Int, pixels: IntArray): String? {
        // Input outside 1..64 on either side, or a pixel count that does not equal width * height,
        // returns null.
        if (width !in 1..64 || height !in 1..64 || pixels.size != width * height) return null

        // This is a lookup table from each 8-bit sRGB value to linear light.
        val srgbToLinear = DoubleArray(256)
        for (i in 0..255) {
            val v = i / 255.0
            srgbToLinear[i] = if (v <= 0.04045) {
                v / 12.92
            } else {
                Math.pow((v + 0.055) / 1.055, 2.4)
            }
        }

        // 4×4 个分量，每个分量含 R、G、B 三个系数
        val factors = Array(16) { DoubleArray(3) }

        for (y in 0 until height) {
            for (x in 0 until width) {
                val c = pixels[y * width + x]
                for (j in 0 until 4) {
                    for (i in 0 until 4) {
                        val norm = if (i == 0 && j == 0) 1.0 else 2.0
                        // The DC term (i=0, j=0) is weighted 1 and the AC terms 2. Dividing by
                        // width * height averages over all pixels.
                        val basis = cos(PI * j * y / height) * cos(PI * i * x / width) * norm / (width * height)
                        val factor = factors[j * 4 + i]
                        factor[0] += basis * srgbToLinear[(c shr 16) and 0xff]
                        factor[1] += basis * srgbToLinear[(c shr 8) and 0xff]
                        factor[2] += basis * srgbToLinear[c and 0xff]
                    }
                }
            }
        }

        // 量化 DC 分量
        val dcR = linearToSrgbByte(factors[0][0])
        val dcG = linearToSrgbByte(factors[0][1])
        val dcB = linearToSrgbByte(factors[0][2])
        val maxAc = factors.drop(1).maxOf { factor -> factor.maxOf { abs(it) } }
        // The largest AC magnitude sets a shared scale: maxAc 0.3 gives floor(49.3) = 49, so
        // scaleMax = 50/166, about 0.301.
        val qMax = floor(maxAc * 166 - 0.5).toInt().coerceAtMost(82).coerceAtLeast(0)
        val scaleMax = (qMax + 1) / 166.0

        val sb = StringBuilder()
        // size flag (4 - 1) + (4 - 1) * 9 → encoded as 1 char
        sb.append(encode83(30, 1))
        // qMax 1 char
        sb.append(encode83(qMax, 1))
        // DC 4 chars
        sb.append(encode83((dcR shl 16) + (dcG shl 8) + dcB, 4))
        // AC
        for (factor in factors.drop(1)) {
            // Three channels in 0..18 combine in base 19, up to 6858, which is below 83^2. The
            // whole hash is therefore 1+1+4+15*2 = 36 chars.
            val q = (quantizeAcComponent(scaleMax, factor[0]) * 19 +
                quantizeAcComponent(scaleMax, factor[1])) * 19 +
                quantizeAcComponent(scaleMax, factor[2])
            sb.append(encode83(q, 2))
        }
        return sb.toString()
    }

    fun quantizeAcComponent(quant: Double, value: Double): Int {
        val q = sign(value) * sqrt(abs(value / quant))
        // A square-root curve maps value/quant into 0..18: value = quant gives 18, 0 gives 9, and
        // -quant gives 0.
        return floor(q * 9 + 9.5).toInt().coerceAtMost(18).coerceAtLeast(0)
    }

    /** 线性值 ∈ [0,1] → sRGB 0..255 */
    fun linearToSrgbByte(value: Double): Int {
        val v = value.coerceIn(0.0, 1.0)
        val srgb = if (v <= 0.0031308) {
            v * 12.92
        } else {
            1.055 * Math.pow(v, 1.0 / 2.4) - 0.055
        }
        // The result is rounded to nearest: linear 0.5 becomes sRGB about 0.735, which gives 188.
        return (srgb * 255 + 0.5).toInt()
    }

    fun encode83(value: Int, length: Int): String {
        val chars = CharArray(length)
        var v = value
        for (i in length - 1 downTo 0) {
            // Digits are written most significant first. A value too large for length digits keeps
            // only its low digits.
            chars[i] = BLUR_HASH_CHARS[v % 83]
            v /= 83
        }
        return String(chars)
    }
}
