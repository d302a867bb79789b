package com.dalbenex.eltatec.ui.component.theme

import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.colorspace.ColorSpaces

class ColorPair(
    val name: String,
    val color1: DoubleArray,
    val color2: DoubleArray,
) {
    val rawColor1: Color get() = toColor(color1)
    val rawColor2: Color get() = toColor(color2)

    /**
     * Equality and hashing use only the name, so two pairs with the same name but different colors
     * compare equal.
     */
    override fun equals(other: Any?): Boolean =
        other is ColorPair && other.name == name

    override fun hashCode(): Int = name.hashCode()

    override fun toString(): String =
        "ColorPair(name=$name, color1=${color1.contentToString()}, color2=${color2.contentToString()})"

    companion object {
        /** Unpack a 24-bit RGB int into 3 doubles `(r/255, g/255, b/255)`. */
        private fun toRgbDoubles(argb: Int): DoubleArray {
            // Any alpha byte is dropped. For 0xFF8F1F, r = 255, g = 143 and b = 31.
            val r = (argb shr 16) and 0xFF
            val g = (argb shr 8) and 0xFF
            val b = argb and 0xFF
            return doubleArrayOf(r / 255.0, g / 255.0, b / 255.0)
        }

        /** Build a ColorPair straight from two `0xRRGGBB` `Int`s and a name. */
        fun create(color1Argb: Int, color2Argb: Int, name: String): ColorPair =
            ColorPair(name, toRgbDoubles(color1Argb), toRgbDoubles(color2Argb))

        /**
         * Convert RGB to (hueDegrees, saturation). Hue is 0-360, saturation 0-1.
         * Returns (0, 0) for achromatic colors.
         */
        internal fun hueSaturation(c: DoubleArray): Pair<Double, Double> {
            val maxV = c.max()!!
            val minV = c.min()!!
            val delta = maxV - minV
            if (delta <= 0.0) return 0.0 to 0.0
            val hue = when (maxV) {
                c[0] -> (c[1] - c[2]) / delta
                c[1] -> 2 + (c[2] - c[0]) / delta
                else -> 4 + (c[0] - c[1]) / delta
            }
            // Adding 360 before the modulo lifts negative red-sector hues. For example, a sector
            // value of -0.5 gives -30 + 360 = 330 degrees.
            return (((hue * 60) + 360) % 360) to (delta / maxV)
        }

        /** Standard HSV-to-RGB per channel. n = 5, 3, or 1 for R, G, B. */
        internal fun hsvChannel(hueDegrees: Double, saturation: Double, n: Double): Double {
            // For hue 0 with n = 5, k = 5 and min(5, -1, 1) clamps to 0, so red stays at 1. Value
            // is always 1 here.
            val k = (n + hueDegrees / 60) % 6
            return 1 - saturation * maxOf(0.0, minOf(k, 4 - k, 1.0))
        }

        /** Convert a DoubleArray of RGB channels (0-1) to a Compose Color. */
        fun toColor(c: DoubleArray): Color =
            Color(
                red = c[0].toFloat(),
                green = c[1].toFloat(),
                blue = c[2].toFloat(),
                alpha = 1f,
                colorSpace = ColorSpaces.DisplayP3,
            )
    }
}
