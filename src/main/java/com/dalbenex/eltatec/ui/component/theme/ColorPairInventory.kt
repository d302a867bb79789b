/*
 * Holds a fixed list of named two-color pairs and turns a pair name into a set of four HeroColors.
 * findPair normalizes the name and looks it up in a map built once from the list. heroColorsFor
 * falls back to tangerine and orders the two colors by luminance. It then either derives a
 * hue-rotated accent for bright pairs, or a pale tint with a darkened partner for dark pairs.
 * ensureContrast meets each contrast target by blending toward an anchor color.
 */
package com.dalbenex.eltatec.ui.component.theme

import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.colorspace.ColorSpaces
import androidx.compose.ui.graphics.lerp
import androidx.compose.ui.graphics.luminance
import kotlin.math.max
import kotlin.math.min

/**
 * Named color pairs used as cafe/topic user colors.
 */
object ColorPairInventory {

    /**
     * The first five entries give channels directly in the 0–1 range, and the rest are unpacked
     * from 0xRRGGBB ints. Names must be lowercase to be found, since findPair lowercases the key.
     */
    val pairs: List<ColorPair> = listOf(
        ColorPair(
            name = "peach",
            color1 = doubleArrayOf(0.972228105, 0.460090581, 0.508108640),
            color2 = doubleArrayOf(0.967213522, 0.486869128, 0.331063393),
        ),
        ColorPair(
            name = "orange",
            color1 = doubleArrayOf(1.000000000, 0.325031740, 0.111588823),
            color2 = doubleArrayOf(0.963366000, 0.408563981, 0.000000000),
        ),
        ColorPair(
            name = "banana",
            color1 = doubleArrayOf(1.000000000, 0.656278880, 0.092678989),
            color2 = doubleArrayOf(0.963648155, 0.730003525, 0.000000000),
        ),
        ColorPair(
            name = "lime",
            color1 = doubleArrayOf(0.767321656, 0.696027640, 0.000000000),
            color2 = doubleArrayOf(0.706800193, 0.825373758, 0.399207462),
        ),
        ColorPair(
            name = "blueberry",
            color1 = doubleArrayOf(0.311458640, 0.554178297, 0.937499673),
            color2 = doubleArrayOf(0.638230810, 0.702223203, 0.971644005),
        ),
        ColorPair.create(color1Argb = 0xFF8F1F, color2Argb = 0xFFD34D, name = "tangerine"),
        ColorPair.create(color1Argb = 0xF2574D, color2Argb = 0xFFAE94, name = "coral"),
        ColorPair.create(color1Argb = 0xE9C145, color2Argb = 0xE9A23B, name = "lemon"),
        ColorPair.create(color1Argb = 0xE9BE6F, color2Argb = 0xE89A5C, name = "apricot"),
        ColorPair.create(color1Argb = 0xDF522D, color2Argb = 0xE8832E, name = "mango"),
        ColorPair.create(color1Argb = 0xD62729, color2Argb = 0xEA4B6E, name = "strawberry"),
        ColorPair.create(color1Argb = 0xC81B1F, color2Argb = 0xA8123F, name = "cherry"),
        ColorPair.create(color1Argb = 0xD38AB7, color2Argb = 0xE08F9B, name = "rose"),
        ColorPair.create(color1Argb = 0xD648A5, color2Argb = 0xE8487A, name = "dragonfruit"),
        ColorPair.create(color1Argb = 0xA762BA, color2Argb = 0x7F6BD0, name = "lavender"),
        ColorPair.create(color1Argb = 0x5F297C, color2Argb = 0x3F2F8C, name = "grape"),
        ColorPair.create(color1Argb = 0x429EC3, color2Argb = 0x4A7FD0, name = "sky"),
        ColorPair.create(color1Argb = 0x49B3AD, color2Argb = 0x42A3C4, name = "lagoon"),
        ColorPair.create(color1Argb = 0x5FDED4, color2Argb = 0x6FE0A0, name = "mint"),
        ColorPair.create(color1Argb = 0x43AD54, color2Argb = 0x8DB83A, name = "kiwi"),
        ColorPair.create(color1Argb = 0x84371C, color2Argb = 0xA3561F, name = "cocoa"),
    )

    /**
     * associateBy keeps the last pair when a name repeats; every name in the current list is
     * distinct.
     */
    private val pairsByName: Map<String, ColorPair> =
        pairs.associateBy { it.name }

    /**
     * Look up a pair by name. The name is trimmed and lowercased before lookup,
     * so "Tangerine", "tangerine", and " tangerine " all match.
     */
    fun findPair(name: String?): ColorPair? {
        val key = name?.trim()?.lowercase() ?: return null
        return pairsByName[key]
    }

    /**
     * Derive hero colors for the named pair, falling back to "tangerine".
     */
    fun heroColorsFor(pairKey: String?): HeroColors {
        // getValue throws if tangerine is ever removed from pairs.
        val pair = findPair(pairKey) ?: pairsByName.getValue("tangerine")
        val c1 = pair.rawColor1
        val c2 = pair.rawColor2

        // Luminance: brighter becomes `primary`, darker becomes `muted`.
        val c1IsBrighter = c1.relativeLuminance() >= c2.relativeLuminance()
        // On equal luminance, color1 becomes primary.
        val primary = if (c1IsBrighter) c1 else c2
        val muted = if (c1IsBrighter) c2 else c1

        // Bright primary: synthesize an accent by rotating the darker color's hue away from the brighter one.
        val primaryLuminance = primary.relativeLuminance()
        // The 0.25 threshold applies to the brighter color's luminance, measured after converting
        // it to sRGB.
        return if (primaryLuminance > 0.25) {
            val source = if (c1IsBrighter) pair.color2 else pair.color1
            val other = if (c1IsBrighter) pair.color1 else pair.color2
            val (accentHue, accentSat) = ColorPair.hueSaturation(source)
            val (otherHue, _) = ColorPair.hueSaturation(other)
            // Adding 540, then taking mod 360 and subtracting 180, maps the hue gap to the
            // shortest signed turn. For example, other 30° and accent 350° give 220 % 360 - 180 =
            // 40. That is positive, so the rotation is -24° and moves the accent to 326°, away
            // from the other hue.
            var hueDelta = otherHue - accentHue + 540
            hueDelta = hueDelta % 360 - 180
            val rotation = if (hueDelta < 0) 24.0 else -24.0
            val rotatedHue = (accentHue + rotation + 360) % 360

            // Saturation is raised to at least 0.9, and hsvChannel fixes value at 1, so the accent
            // is vivid and at full brightness.
            val rawAccent = ColorPair.toColor(
                doubleArrayOf(
                    ColorPair.hsvChannel(rotatedHue, max(accentSat, 0.9), 5.0),
                    ColorPair.hsvChannel(rotatedHue, max(accentSat, 0.9), 3.0),
                    ColorPair.hsvChannel(rotatedHue, max(accentSat, 0.9), 1.0),
                )
            )

            // The first argument must reach 4.75:1 against primary and the fourth 3.2:1 against
            // muted; both darken toward black when they fall short.
            HeroColors(
                ensureContrast(rawAccent, primary, 4.75, Color.Black),
                primary,
                muted,
                ensureContrast(rawAccent, muted, 3.2, Color.Black),
            )
        } else {
            // Dark primary: use a light tint as primary, then darken the original for contrast against it.
            val lightenedSecondary = lerp(primary, Color.White, 0.88f)
            // Darkens primary until it reaches 4.75:1 against the 88% white tint; the result is
            // both the second and fourth argument.
            val darkenedPrimary = ensureContrast(primary, lightenedSecondary, 4.75, Color.Black)
            // When the partner is very dark, muted blends toward white instead, so lightening it
            // can raise the contrast.
            val muteFallback = if (darkenedPrimary.relativeLuminance() < 0.18) Color.White else Color.Black
            HeroColors(
                lightenedSecondary,
                darkenedPrimary,
                ensureContrast(muted, darkenedPrimary, 3.2, muteFallback),
                darkenedPrimary,
            )
        }
    }

    /**
     * Checks preferred first, then blends from preferred toward anchor in steps of 1/40. It
     * returns the first candidate that reaches minimumRatio against fallback. If step 39/40 still
     * fails, the loop ends with the anchor itself, which is returned without a check.
     */
    private fun ensureContrast(
        preferred: Color,
        fallback: Color,
        minimumRatio: Double,
        anchor: Color,
    ): Color {
        var candidate = preferred
        repeat(40) {
            val l1 = candidate.relativeLuminance().let { max(it, fallback.relativeLuminance()) }
            val l2 = candidate.relativeLuminance().let { min(it, fallback.relativeLuminance()) }
            // Ratio of (lighter + 0.05) to (darker + 0.05); for example, luminance 1.0 against 0.0
            // gives 21.
            val ratio = (l1 + 0.05) / (l2 + 0.05)
            if (ratio >= minimumRatio) return candidate
            candidate = lerp(preferred, anchor, (it + 1) / 40f)
        }
        return candidate
    }

    // --- helpers ---

    private fun Color.relativeLuminance(): Double {
        // Pair colors are in Display P3, so they are converted to sRGB first.
        val srgb = convert(ColorSpaces.Srgb)
        return srgb.luminance().toDouble()
    }
}
