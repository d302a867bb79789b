/*
 * Converts floats to half precision and builds 4x4 transforms stored as 16-float arrays in
 * column-major order: composeTransform puts each axis scale on one column and the translation in
 * the last four entries, and multiplyMatrices combines two arrays in that layout. composeTransform
 * normalizes its quaternion through normalizeQuaternion first.
 */
package com.dalbenex.eltatec.ui.component.main.screen.characters

import kotlin.math.sqrt

object CharacterMath {
    /**
     * Rebiases the exponent from 127 to 15 and rounds the dropped mantissa bits to nearest, ties
     * to even; for 1.0f, exp 15 and mant 0 give 0x3C00.
     */
    fun floatToHalf(f: Float): Short {
        val b = f.toRawBits()
        val sign = (b ushr 16) and 0x8000
        val exp  = ((b ushr 23) and 0xFF) - 127 + 15
        val mant = b and 0x007FFFFF
        return when {
            exp >= 31 -> (sign or 0x7C00).toShort()                 // inf
            exp <= 0  -> {
                // subnormal half, or signed zero when too small
                if (exp < -10) return sign.toShort()
                // Restores the implicit bit; exp 0 shifts by 14, exp -10 by 24.
                val m = mant or 0x00800000
                val shift = 14 - exp
                val half = (m + (1 shl (shift - 1)) - 1 + ((m ushr shift) and 1)) ushr shift
                (sign or half).toShort()
            }
            else      -> {
                val half = (exp shl 10) + ((mant + 0x0FFF + ((mant ushr 13) and 1)) ushr 13)
                (sign or half).toShort()
            }
        }
    }

    fun identityMatrix(): FloatArray = floatArrayOf(
        1f, 0f, 0f, 0f,
        0f, 1f, 0f, 0f,
        0f, 0f, 1f, 0f,
        0f, 0f, 0f, 1f
    )

    /**
     * Returns a times b; float products are summed in a Double and rounded to Float once.
     */
    fun multiplyMatrices(a: FloatArray, b: FloatArray): FloatArray {
        val result = FloatArray(16)
        for (i in 0..15) {
            val column = i % 4
            val row = i / 4
            var total = 0.0
            for (k in 0..3) total += a[(k * 4) + column] * b[(row * 4) + k]
            result[i] = total.toFloat()
        }
        return result
    }

    fun normalizeQuaternion(q: FloatArray): FloatArray {
        var squares = 0.0
        for (f in q) squares += f * f
        val length = sqrt(squares).toFloat()
        // A zero-length four-value input yields the identity quaternion (0,0,0,1).
        return if (length > 0f) FloatArray(q.size) { i -> q[i] / length } else if (q.size == 4) floatArrayOf(0f, 0f, 0f, 1f) else floatArrayOf(0f, 1f, 0f)
    }

    fun composeTransform(t: FloatArray, q: FloatArray, s: FloatArray): FloatArray {
        val rot = normalizeQuaternion(q)
        val x = rot[0]; val y = rot[1]; val z = rot[2]; val w = rot[3]
        return floatArrayOf(
            (1f - 2f * y * y - 2f * z * z) * s[0], (2f * x * y + 2f * z * w) * s[0], (2f * x * z - 2f * y * w) * s[0], 0f,
            (2f * x * y - 2f * z * w) * s[1], (1f - 2f * x * x - 2f * z * z) * s[1], (2f * y * z + 2f * x * w) * s[1], 0f,
            (2f * x * z + 2f * y * w) * s[2], (2f * y * z - 2f * x * w) * s[2], (1f - 2f * x * x - 2f * y * y) * s[2], 0f,
            t[0], t[1], t[2], 1f
        )
    }
}
