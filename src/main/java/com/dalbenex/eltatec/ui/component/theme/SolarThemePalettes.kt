/*
 * Builds the app's colour palettes for each solar phase by simulating pigments that absorb
 * coloured light. A Lighting (light per channel plus a saturation factor) and a Pigment
 * (absorption per channel) meet in pigmentToRgb, and pigmentFor runs that mix backwards to find
 * the pigment that yields a wanted colour. Four base palettes are built once when the object
 * initialises. themedPalette tints the light phases with a page theme's hue and accent, and
 * paletteFor blends base and themed palettes in steps, caching results in concurrent maps.
 * treeColorsFor uses the same mix to relight a tree's approved day colours under each phase.
 */
package com.dalbenex.eltatec.ui.component.theme

import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.colorspace.ColorSpaces
import androidx.compose.ui.graphics.lerp
import com.dalbenex.eltatec.ui.component.main.screen.tree.PageTheme
import com.dalbenex.eltatec.ui.component.main.screen.tree.TreeApprovedColors
import com.dalbenex.eltatec.ui.component.main.screen.tree.TreeColors
import java.util.concurrent.ConcurrentHashMap
import kotlin.math.pow

object SolarThemePalettes {
    /**
     * These getters read the private palettes only when called, after the object has finished
     * initialising, so those vals can be declared further down.
     */
    val day: SolarThemePalette
        get() = dayPalette
    val goldenHour: SolarThemePalette
        get() = goldenHourPalette
    val blueHour: SolarThemePalette
        get() = blueHourPalette
    val night: SolarThemePalette
        get() = nightPalette

    // Blends the base palette towards the themed one in 24 cached steps.
    fun paletteFor(
        phase: SolarPhase,
        pageTheme: PageTheme?,
        themeCarry: Float
    ): SolarThemePalette {
        // The clamped carry is truncated, so 0.5 gives step 12 (fraction 0.5), and 0.03 gives
        // 0.72, which truncates to step 0 and returns the base palette.
        val themeStep = (themeCarry.coerceIn(0f, 1f) * 24).toInt()
        // Dark phases never take a theme, which matches themedPalette; step 0 and step 24 skip the
        // cache because they equal an existing palette.
        if (pageTheme == null || phase.isDark || themeStep == 0) return basePalette(phase)
        if (themeStep == 24) return themedPalette(phase, pageTheme)
        // Only steps 1 to 23 reach this map, so each light phase and theme pair stores at most 23
        // entries. Under concurrent calls, Kotlin's ConcurrentMap getOrPut may compute a value
        // more than once, but it stores only one.
        return phaseStepPalettes.getOrPut(Triple(phase, pageTheme, themeStep)) {
            lerpPalette(basePalette(phase), themedPalette(phase, pageTheme), themeStep / 24f)
        }
    }

    /**
     * Each channel is the fraction of light absorbed, with 0 absorbing none and 1 absorbing all.
     * Cyan acts on red, magenta on green and yellow on blue in pigmentToRgb.
     */
    data class Pigment(
        val cyan: Double,
        val magenta: Double,
        val yellow: Double
    )

    /**
     * rgb is the light falling on a pigment, per channel. saturation scales each mixed channel's
     * distance from the mix's luminance, where 1 keeps the colour and 0 gives grey.
     */
    data class Lighting(
        val rgb: DoubleArray,
        val saturation: Double
    ) {
        fun withSaturation(saturation: Double): Lighting = Lighting(
            rgb = rgb,
            saturation = saturation
        )
    }

    /**
     * Keys phaseBlendCache by both phases, the page theme and a separate step index for the theme
     * blend and for the phase blend.
     */
    data class PhaseBlendKey(
        val from: SolarPhase,
        val to: SolarPhase,
        val pageTheme: PageTheme?,
        val pageThemeBlendStep: Int,
        val phaseBlendStep: Int
    )

    /**
     * Background colours use the lighting at backgroundSaturation, surface colours use it at
     * surfaceSaturation, and the accents use the lighting's own saturation. The dark-phase
     * palettes leave backgroundSaturation at 1.0.
     */
    private fun buildPalette(
        lighting: Lighting,
        backgroundSaturation: Double = 1.0,
        surfaceSaturation: Double,
        backgroundMain: Pigment,
        backgroundHighlight: Pigment,
        surfaceSecondary: Pigment,
        content: Pigment,
        accent: Pigment,
        lightAccents: Boolean = false,
        daylightAccentFallback: Boolean = false,
        pageTaintOverride: Pigment? = null
    ): SolarThemePalette {
        val backgroundLighting = lighting.withSaturation(backgroundSaturation)
        val surfaceLighting = lighting.withSaturation(surfaceSaturation)
        /**
         * The five light accent colours exist only when lightAccents is true. Without them,
         * vermilion falls back to the accent colour and gameArea falls back as well.
         */
        val lightAccentColors = lightAccents.takeIf { it }?.let {
            SolarLightAccentPalette(
                pigmentToColor(dayShade, lighting),
                pigmentToColor(dayBase, lighting),
                pigmentToColor(dayWarm, lighting),
                pigmentToColor(dayGlow, lighting),
                pigmentToColor(dayBright, lighting)
            )
        }
        val sandedVermilion = pigmentToColor(accent, lighting)
        val vermilion = lightAccentColors?.vermilion ?: sandedVermilion
        /**
         * Priority: a page taint colour, then vermilion when daylightAccentFallback is set,
         * otherwise the accent colour.
         */
        val warm = pageTaintOverride
            ?.let { pigmentToColor(it, lighting) }
            ?: if (daylightAccentFallback) vermilion else sandedVermilion
        val advance = pigmentToColor(Pigment(0.7, 0.36, 0.08), lighting)
        /**
         * Computed once so that storylineEventIcon shares the exact contrasting colour of the
         * background.
         */
        val onBackground = contrastingColor(backgroundHighlight, backgroundLighting)
        return SolarThemePalette(
            surface = pigmentToColor(backgroundMain, surfaceLighting),
            onSurface = contrastingColor(backgroundMain, surfaceLighting),
            background = pigmentToColor(backgroundHighlight, backgroundLighting),
            onBackground = onBackground,
            surfaceHighlight = pigmentToColor(content, backgroundLighting),
            vermilion = vermilion,
            accent = sandedVermilion,
            warmAccent = warm,
            advance = advance,
            goldenGlow = Color(0xFFFF9500),
            navigationRibbonIcon = warm,
            gameArea = if (lightAccentColors != null) advance else sandedVermilion,
            activityPanelSurface = pigmentToColor(surfaceSecondary, surfaceLighting),
            storylineEventIcon = onBackground,
            lightAccents = lightAccentColors,
            iridescence = foliagePigments.map { pigmentToColor(it, lighting) },
            planetMapColors = namedAccents.mapValues { (_, pigment) ->
                pigmentToColor(pigment, lighting.withSaturation(1.0))
            }
        )
    }

    // Pigment that turns the given lighting into the given light colour.
    private fun pigmentFor(lighting: Lighting, light: DoubleArray): Pigment {
        // This inverts pigmentToRgb at full saturation. With a lighting channel of 0.8 and a
        // wanted 0.4, cyan is 1 − 0.5 = 0.5. A wanted value brighter than the light clamps to 0,
        // so such a colour can't be reached.
        return Pigment(
            cyan = (1.0 - light[0] / lighting.rgb[0]).coerceIn(0.0, 1.0),
            magenta = (1.0 - light[1] / lighting.rgb[1]).coerceIn(0.0, 1.0),
            yellow = (1.0 - light[2] / lighting.rgb[2]).coerceIn(0.0, 1.0)
        )
    }

    /**
     * Zero pigment absorbs nothing, so under pigmentToRgb it returns the lighting's own colour,
     * the brightest result that lighting allows.
     */
    private val black = Pigment(0.0, 0.0, 0.0)
    private val shadowPigment = Pigment(0.063389, 0.081966, 0.123882)
    private val goldenHourHue = doubleArrayOf(0.784600427, 0.193213051, 0.131397973)
    private val dayHue = doubleArrayOf(0.84037286, 0.324606836, 0.17024982)
    private val blueHourLightHue = doubleArrayOf(0.805459272, 0.824325993, 0.87)
    private val nightLightHue = doubleArrayOf(0.98, 0.868202959, 0.768636222)
    /**
     * All four lightings start at saturation 1.0; only the first argument, passed as
     * backgroundOpacity, and the hue differ between phases.
     */
    private val dayLighting = createLighting(0.03, dayHue)
    private val goldenHourLighting = createLighting(0.08, goldenHourHue)
    private val blueHourLighting = createLighting(0.178102784, blueHourLightHue)
    private val nightLighting = createLighting(0.116510089, nightLightHue)
    /**
     * These pigments are solved against day lighting, so under another phase's lighting the same
     * pigment shifts with that light.
     */
    private val dayBase = pigmentFor(dayLighting, dayHue)
    private val dayShade = pigmentFor(dayLighting, goldenHourHue)
    private val dayWarm = pigmentFor(dayLighting, doubleArrayOf(0.864307344, 0.466711581, 0.338245332))
    private val dayGlow = pigmentFor(dayLighting, doubleArrayOf(0.90172708, 0.689339221, 0.320212781))
    private val dayBright = pigmentFor(dayLighting, doubleArrayOf(0.908050716, 0.782363117, 0.338895619))
    private val foliageHues = listOf(
        doubleArrayOf(0.96, 0.72, 0.82),
        doubleArrayOf(0.98, 0.82, 0.66),
        doubleArrayOf(0.7, 0.92, 0.8),
        doubleArrayOf(0.68, 0.84, 0.96),
        doubleArrayOf(0.82, 0.74, 0.96)
    )
    private val foliagePigments = foliageHues.map { pigmentFor(dayLighting, it) }
    private val namedAccents = mapOf(
        "green" to doubleArrayOf(0.4, 0.76, 0.36),
        "orange" to doubleArrayOf(0.96, 0.6, 0.2),
        "red" to doubleArrayOf(0.9, 0.3, 0.25),
        "mint" to doubleArrayOf(0.45, 0.84, 0.76),
        "purple" to doubleArrayOf(0.66, 0.4, 0.86),
        "gray" to doubleArrayOf(0.56, 0.56, 0.58),
        "white" to doubleArrayOf(1.0, 1.0, 1.0),
        "goldenglow" to doubleArrayOf(1.0, 0.72, 0.26),
        "magenta" to doubleArrayOf(1.0, 0.15, 0.75)
    ).mapValues { (_, light) -> pigmentFor(dayLighting, light) }
    private val neutralInk = Pigment(0.040585, 0.040585, 0.040585)
    private val greyMist = Pigment(0.856480913, 0.856480913, 0.856480913)
    private val snowWhite = Pigment(0.92181, 0.92181, 0.930746)
    private val ashWhite = Pigment(0.888262676, 0.888262676, 0.888262676)
    private val duskWhite = Pigment(0.865, 0.865, 0.875)
    private val paleMist = Pigment(0.873549351, 0.873549351, 0.873549351)
    private val paperWhite = Pigment(0.9356, 0.9356, 0.94296)
    private val softWhite = Pigment(0.902615564, 0.902615564, 0.902615564)
    private val dimWhite = Pigment(0.8758, 0.8758, 0.885)

    /**
     * Kotlin runs object initialisers in textual order. buildPalette reads the day pigments,
     * foliagePigments and namedAccents, so these must stay declared above the palettes or they
     * would still be unset here.
     */
    private val dayPalette = buildPalette(
        lighting = dayLighting,
        backgroundSaturation = 0.5,
        surfaceSaturation = 0.25,
        backgroundMain = black,
        backgroundHighlight = shadowPigment,
        surfaceSecondary = neutralInk,
        content = Pigment(0.0, 0.0, 0.0),
        accent = dayBase,
        lightAccents = true
    )
    private val goldenHourPalette = buildPalette(
        lighting = goldenHourLighting,
        backgroundSaturation = 0.75,
        surfaceSaturation = 0.25,
        backgroundMain = black,
        backgroundHighlight = shadowPigment,
        surfaceSecondary = neutralInk,
        content = Pigment(0.0, 0.0, 0.0),
        accent = dayBase,
        lightAccents = true,
        daylightAccentFallback = true
    )
    /**
     * The dark phases use pigments close to 1 on every channel, so surfaces absorb most of the
     * light. Their near-equal channels keep the greys neutral apart from the lighting's own tint.
     */
    private val blueHourPalette = buildPalette(
        lighting = blueHourLighting,
        surfaceSaturation = 0.5,
        backgroundMain = greyMist,
        backgroundHighlight = snowWhite,
        surfaceSecondary = ashWhite,
        content = duskWhite,
        accent = pigmentFor(blueHourLighting, blueHourLightHue)
    )
    private val nightPalette = buildPalette(
        lighting = nightLighting,
        surfaceSaturation = 0.5,
        backgroundMain = paleMist,
        backgroundHighlight = paperWhite,
        surfaceSecondary = softWhite,
        content = dimWhite,
        accent = pigmentFor(nightLighting, nightLightHue)
    )

    /**
     * themedPalettes holds one entry per light phase and theme; phaseStepPalettes adds the step
     * index.
     */
    private val themedPalettes = ConcurrentHashMap<Pair<SolarPhase, PageTheme>, SolarThemePalette>()
    private val phaseStepPalettes = ConcurrentHashMap<Triple<SolarPhase, PageTheme, Int>, SolarThemePalette>()
    internal val phaseBlendCache = ConcurrentHashMap<PhaseBlendKey, SolarThemePalette>()

    fun basePalette(phase: SolarPhase): SolarThemePalette =
        when (phase) {
            SolarPhase.DAY -> day
            SolarPhase.GOLDEN_HOUR -> goldenHour
            SolarPhase.BLUE_HOUR -> blueHour
            SolarPhase.NIGHT -> night
        }

    fun themedPalette(phase: SolarPhase, pageTheme: PageTheme?): SolarThemePalette {
        if (pageTheme == null || phase.isDark) return basePalette(phase)
        return themedPalettes.getOrPut(phase to pageTheme) {
            // The page accent is solved under plain day lighting but rendered under the tinted
            // lighting built below, so it follows the page hue.
            val accent = pigmentFor(dayLighting, pageTheme.accent.toDoubleArray())
            val hue = pageTheme.lightHue.toDoubleArray()
            // Any other non-dark phase takes the golden-hour recipe. Both branches mirror the base
            // palettes except for the tinted lighting and the warm-accent override.
            if (phase == SolarPhase.DAY) {
                buildPalette(
                    lighting = lightingFromHue(dayLighting, hue),
                    backgroundSaturation = 0.5,
                    surfaceSaturation = 0.25,
                    backgroundMain = black,
                    backgroundHighlight = shadowPigment,
                    surfaceSecondary = neutralInk,
                    content = Pigment(0.0, 0.0, 0.0),
                    accent = dayBase,
                    lightAccents = true,
                    pageTaintOverride = accent
                )
            } else {
                buildPalette(
                    lighting = lightingFromHue(goldenHourLighting, hue),
                    backgroundSaturation = 0.75,
                    surfaceSaturation = 0.25,
                    backgroundMain = black,
                    backgroundHighlight = shadowPigment,
                    surfaceSecondary = neutralInk,
                    content = Pigment(0.0, 0.0, 0.0),
                    accent = dayBase,
                    lightAccents = true,
                    daylightAccentFallback = true,
                    pageTaintOverride = accent
                )
            }
        }
    }

    fun treeColorsFor(approved: TreeApprovedColors, phase: SolarPhase): TreeColors {
        // The dark phases lower saturation and pigmentScale, which adds ink and mutes the tree as
        // well as dimming it.
        val (lighting, saturation, pigmentScale) = when (phase) {
            SolarPhase.DAY -> Triple(dayLighting, 1.0, 1.0)
            SolarPhase.GOLDEN_HOUR -> Triple(goldenHourLighting, 1.0, 1.0)
            SolarPhase.BLUE_HOUR -> Triple(blueHourLighting, 0.45, 0.75)
            SolarPhase.NIGHT -> Triple(nightLighting, 0.4, 0.625)
        }
        val treeLighting = lighting.withSaturation(saturation)
        val bark = treeColor(pigmentScale, treeLighting, approved.bark)
        val foliage = approved.foliage.map { treeColor(pigmentScale, treeLighting, it) }
        val foliageShade = approved.foliage.map { treeShadeColor(pigmentScale, treeLighting, it) }
        val mound = treeColor(pigmentScale, treeLighting, approved.mound)
        val moundShade = treeShadeColor(pigmentScale, treeLighting, approved.mound)
        val cone = treeColor(pigmentScale, treeLighting, approved.cone)
        val coneShade = treeShadeColor(pigmentScale, treeLighting, approved.cone)
        val squirrel = treeColor(pigmentScale, treeLighting, approved.squirrel)
        val squirrelShade = treeShadeColor(pigmentScale, treeLighting, approved.squirrel)
        val squirrelEye = treeColor(pigmentScale, treeLighting, approved.squirrelEye)
        return TreeColors(
            bark,
            foliage,
            foliageShade,
            mound,
            moundShade,
            cone,
            coneShade,
            squirrel,
            squirrelShade,
            squirrelEye
        )
    }

    private fun treeColor(pigmentScale: Double, lighting: Lighting, light: DoubleArray): Color =
        pigmentToColor(treePigment(pigmentScale, light), lighting)

    // Scales the pigment of the day-lit colour, so a smaller scale keeps more ink.
    private fun treePigment(pigmentScale: Double, light: DoubleArray): Pigment {
        val pigment = pigmentFor(dayLighting, light)
        // With cyan 0.2 and scale 0.75, the result is 1 − 0.8 × 0.75 = 0.4. At scale 1 the day
        // pigment is unchanged.
        return Pigment(
            cyan = 1.0 - (1.0 - pigment.cyan) * pigmentScale,
            magenta = 1.0 - (1.0 - pigment.magenta) * pigmentScale,
            yellow = 1.0 - (1.0 - pigment.yellow) * pigmentScale
        )
    }

    /**
     * Shades use 78% of the phase's scale. At DAY, cyan 0.2 becomes 1 − 0.8 × 0.78 = 0.376.
     */
    private fun treeShadeColor(pigmentScale: Double, lighting: Lighting, light: DoubleArray): Color =
        pigmentToColor(treePigment(pigmentScale * 0.78, light), lighting)

    /**
     * Fields not listed here, such as goldenGlow, gameArea, lightAccents, iridescence and
     * planetMapColors, keep the base palette's values.
     */
    internal fun lerpPalette(from: SolarThemePalette, to: SolarThemePalette, fraction: Float): SolarThemePalette =
        from.copy(
            surface = lerp(from.surface, to.surface, fraction),
            onSurface = lerp(from.onSurface, to.onSurface, fraction),
            background = lerp(from.background, to.background, fraction),
            onBackground = lerp(from.onBackground, to.onBackground, fraction),
            surfaceHighlight = lerp(from.surfaceHighlight, to.surfaceHighlight, fraction),
            vermilion = lerp(from.vermilion, to.vermilion, fraction),
            accent = lerp(from.accent, to.accent, fraction),
            warmAccent = lerp(from.warmAccent, to.warmAccent, fraction),
            advance = lerp(from.advance, to.advance, fraction),
            navigationRibbonIcon = lerp(from.navigationRibbonIcon, to.navigationRibbonIcon, fraction),
            activityPanelSurface = lerp(from.activityPanelSurface, to.activityPanelSurface, fraction),
            storylineEventIcon = lerp(from.storylineEventIcon, to.storylineEventIcon, fraction)
        )

    private fun createLighting(backgroundOpacity: Double, hue: DoubleArray): Lighting {
        // The 0.0001 floor avoids dividing by zero when no channel is positive; negative channels
        // count as 0.
        val hueMax = maxOf(hue.max(), 0.0001)
        val hueNorm = hue.map { value -> value.coerceAtLeast(0.0) / hueMax }
        val targetLuminance = hueNorm.average()
        // Channels are scaled so the brightest becomes 1. Then each channel is dimmed in
        // proportion to its gap from 1, with backgroundOpacity and the mean setting the strength.
        // For a hue of (1, 0.5, 0.5) and opacity 0.06, the mean is 2/3 and green is 1 − 0.5 × 0.06
        // × 3 = 0.91.
        val rgb = DoubleArray(3) { index ->
            if (targetLuminance < 1.0) {
                1.0 - (1.0 - hueNorm[index]) * backgroundOpacity.coerceIn(0.0, 1.0) / (1.0 - targetLuminance)
            } else {
                // A mean of 1 means all channels are equal, so the light stays white and the
                // division by 1 − mean is never reached.
                1.0
            }
        }
        return Lighting(rgb = rgb, saturation = 1.0)
    }

    private fun lightingFromHue(lighting: Lighting, hue: DoubleArray): Lighting {
        val hueLighting = createLighting(0.06, hue)
        // The base light is filtered by a faint light from the page hue, then renormalised. A
        // product of (0.9, 0.8, 0.6) becomes (1, 0.889, 0.667), keeping the brightest channel at
        // 1.
        val product = DoubleArray(3) { index -> lighting.rgb[index] * hueLighting.rgb[index] }
        val max = maxOf(product.max(), 0.0001)
        return Lighting(
            rgb = DoubleArray(3) { index -> product[index] / max },
            saturation = lighting.saturation
        )
    }

    // Binary search for the grey that reaches the luminance needed for an 8:1 contrast ratio.
    private fun contrastingColor(pigment: Pigment, lighting: Lighting): Color {
        val mixed = relativeLuminance(pigmentToRgb(pigment, lighting))
        // Unpigmented lighting is the brightest colour reachable here, so it caps how light the
        // result can get.
        val foreground = relativeLuminance(pigmentToRgb(black, lighting))
        // The branch picks whichever side gives more contrast. For mixed 0.02, 1.05/0.07 = 15
        // beats 1.4, so the target is 0.07 × 8 − 0.05 = 0.51. For mixed 0.8, the dark side wins
        // and the target is 0.85/8 − 0.05 ≈ 0.056.
        val highContrast = if ((foreground + 0.05) / (mixed + 0.05) > (mixed + 0.05) / 0.05) {
            ((mixed + 0.05) * 8.0 - 0.05).let { if (it > foreground) foreground else it }
        } else {
            ((mixed + 0.05) / 8.0 - 0.05).coerceAtLeast(0.0)
        }
        var whiteMin = 0.0
        var whiteMax = 1.0
        // "white" is 1 minus the grey pigment, and the search relies on luminance rising as white
        // rises. It moves towards the target over 48 halvings; a target out of reach converges to
        // an end of the range.
        repeat(48) {
            val white = (whiteMin + whiteMax) / 2.0
            val value = 1.0 - white
            val luminance = relativeLuminance(pigmentToRgb(Pigment(value, value, value), lighting))
            if (luminance < highContrast) {
                whiteMin = white
            } else {
                whiteMax = white
            }
        }
        val white = (whiteMin + whiteMax) / 2.0
        return pigmentToColor(Pigment(1.0 - white, 1.0 - white, 1.0 - white), lighting)
    }

    private fun relativeLuminance(rgb: DoubleArray): Double {
        // The sRGB transfer curve and weights, which give the relative luminance that contrast
        // ratios are defined on.
        fun channel(value: Double): Double =
            if (value <= 0.04045) value / 12.92 else ((value + 0.055) / 1.055).pow(2.4)
        return 0.2126 * channel(rgb[0]) + 0.7152 * channel(rgb[1]) + 0.0722 * channel(rgb[2])
    }

    private fun pigmentToColor(pigment: Pigment, lighting: Lighting): Color {
        val rgb = pigmentToRgb(pigment, lighting)
        // The channels are already clamped to 0..1 and are tagged as Display P3, with full
        // opacity.
        return Color(
            red = rgb[0].toFloat(),
            green = rgb[1].toFloat(),
            blue = rgb[2].toFloat(),
            alpha = 1f,
            colorSpace = ColorSpaces.DisplayP3
        )
    }

    // Subtractive mix: the pigment absorbs the light per channel, then saturation is scaled around luminance.
    private fun pigmentToRgb(pigment: Pigment, lighting: Lighting): DoubleArray {
        val r = lighting.rgb[0] * (1.0 - pigment.cyan)
        val g = lighting.rgb[1] * (1.0 - pigment.magenta)
        val b = lighting.rgb[2] * (1.0 - pigment.yellow)
        // Luminance is taken on these unlinearised values. For (0.8, 0.4, 0.2) it is ≈ 0.471, so
        // at saturation 0.5 red becomes 0.471 + 0.329 × 0.5 ≈ 0.635.
        val luminance = 0.2126 * r + 0.7152 * g + 0.0722 * b
        return doubleArrayOf(
            (luminance + (r - luminance) * lighting.saturation).coerceIn(0.0, 1.0),
            (luminance + (g - luminance) * lighting.saturation).coerceIn(0.0, 1.0),
            (luminance + (b - luminance) * lighting.saturation).coerceIn(0.0, 1.0)
        )
    }
}
