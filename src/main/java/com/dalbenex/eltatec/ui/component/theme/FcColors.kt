/*
 * Most of these colors are computed properties that read a private palette getter. On every
 * access, that getter rebuilds the current SolarThemePalette from SolarThemeController's phase,
 * page theme and blend values. With no phase transition running, the palette for the active phase
 * is returned directly. During a transition, the blend is quantized into 24 steps, and
 * interpolated palettes are cached in SolarThemePalettes.phaseBlendCache. A few colors are fixed
 * constants, and others are derived from palette colors by an alpha change or a dark-phase switch.
 */
package com.dalbenex.eltatec.ui.component.theme

import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.lerp

/** Color constants for the Friends Cafe Compose UI. Philosophy: FC* prefix for all custom colors. */
object FcColors {
    // Base layer
    val surface: Color
        get() = palette.surface

    val background: Color
        get() = palette.background

    /**
     * Reads the same palette slot as storylineEventIcon, so the two values always match.
     */
    val cocoa: Color
        get() = palette.storylineEventIcon

    // Content layer
    val onSurface: Color
        get() = palette.onSurface

    val onBackground: Color
        get() = palette.onBackground

    val pureWhite: Color = Color.White
    val pureBlack: Color = Color.Black

    // Overlay layer
    val muted: Color
        get() = onSurface.copy(alpha = 0.5f)

    /**
     * Derived from onSurface rather than stored, so it follows the palette and any phase blend in
     * progress, as muted does.
     */
    val subtle: Color
        get() = onSurface.copy(alpha = 0.2f)

    val surfaceHighlight: Color
        get() = palette.surfaceHighlight

    // Accent layer
    val vermilion: Color
        get() = palette.vermilion

    val warmAccent: Color
        get() = palette.warmAccent

    val accent: Color
        get() = palette.accent

    /**
     * Fixed value, so it does not change with solar phase or page theme.
     */
    val success: Color = Color(0xFF2E7D32)

    val advance: Color
        get() = palette.advance

    val navigationRibbonIcon: Color
        get() = palette.navigationRibbonIcon

    val storylineEventIcon: Color
        get() = palette.storylineEventIcon

    val iridescence: List<Color>
        get() = palette.iridescence

    // Aliases
    val gameArea: Color
        get() = palette.gameArea

    /**
     * Alias that returns whatever vermilion resolves to for the current palette.
     */
    val danger: Color
        get() = vermilion

    val goldenGlow: Color
        get() = palette.goldenGlow

    val activityPanelSurface: Color
        get() = palette.activityPanelSurface

    val shadow: Color
        get() = pureBlack

    /**
     * Dark phases return the palette surface, and light phases return pure white.
     */
    val onInkFill: Color
        get() = if (SolarThemeController.activePhase.isDark) surface else pureWhite

    val contentText: Color
        get() = if (SolarThemeController.activePhase.isDark) pureWhite else pureBlack

    /**
     * Returns null when the name matches neither alias nor a planet map entry. For example, "
     * GameArea " is trimmed and lowercased to "gamearea" and resolves to gameArea.
     */
    fun findColorByName(name: String): Color? {
        val trimmed = name.trim()
        val key = trimmed.lowercase()

        return when (key) {
            "gamearea" -> gameArea
            "vermilion" -> vermilion
            else -> {
                // The key is already lowercased, so only lowercase keys in planetMapColors can
                // match.
                palette.planetMapColors[key]
            }
        }
    }

    /**
     * Recomputed on every read, so each color getter reflects controller state at the moment it is
     * called.
     */
    private val palette: SolarThemePalette
        get() {
            val transitionFrom = SolarThemeController.phaseTransitionFrom
            if (transitionFrom == null) {
                return SolarThemePalettes.paletteFor(
                        SolarThemeController.activePhase,
                        SolarThemeController.displayedPageTheme,
                        SolarThemeController.pageThemeBlend,
                )
            }

            val activePhase = SolarThemeController.activePhase
            val pageTheme = SolarThemeController.displayedPageTheme
            val pageThemeBlend = SolarThemeController.pageThemeBlend
            // Clamped so a blend value outside 0..1 still yields a step between 0 and 24.
            val phaseBlend = SolarThemeController.phaseTransitionBlend.coerceIn(0f, 1f)
            val steps = 24
            // Truncates to a step, for example 0.5 becomes 12 and 0.99 becomes 23.
            val quantizedPhaseBlend = (phaseBlend * steps).toInt()
            // A full blend, or a transition back to the same phase, skips interpolation and uses
            // the target palette.
            if (quantizedPhaseBlend >= steps || transitionFrom == activePhase) {
                return SolarThemePalettes.paletteFor(activePhase, pageTheme, pageThemeBlend)
            }
            // A blend below 1/24 still shows the source palette unchanged.
            if (quantizedPhaseBlend == 0) {
                return SolarThemePalettes.paletteFor(transitionFrom, pageTheme, pageThemeBlend)
            }

            // The page-theme blend is quantized only for the cache key. Any blend within the same
            // 1/24 step reuses the palette that was first built for that step.
            val quantizedPageThemeBlend = (pageThemeBlend.coerceIn(0f, 1f) * steps).toInt()
            val key =
                    SolarThemePalettes.PhaseBlendKey(
                            from = transitionFrom,
                            to = activePhase,
                            pageTheme = pageTheme,
                            pageThemeBlendStep = quantizedPageThemeBlend,
                            phaseBlendStep = quantizedPhaseBlend,
                    )
            return SolarThemePalettes.phaseBlendCache.getOrPut(key) {
                val fromPalette =
                        SolarThemePalettes.paletteFor(transitionFrom, pageTheme, pageThemeBlend)
                val toPalette =
                        SolarThemePalettes.paletteFor(activePhase, pageTheme, pageThemeBlend)
                // Uses the quantized step, for example step 6 gives t = 0.25.
                val t = quantizedPhaseBlend / steps.toFloat()
                // Fields not overwritten in the copy below come from the nearer endpoint: the
                // source palette while t is below 0.5, and the target palette from 0.5 on.
                val accentPalette = if (t < 0.5f) fromPalette else toPalette

                val lerpedPalette =
                        SolarThemePalettes.lerpPalette(
                                accentPalette.copy(
                                        surface = fromPalette.surface,
                                        onSurface = fromPalette.onSurface,
                                        background = fromPalette.background,
                                        onBackground = fromPalette.onBackground,
                                        surfaceHighlight = fromPalette.surfaceHighlight,
                                        vermilion = fromPalette.vermilion,
                                        accent = fromPalette.accent,
                                        warmAccent = fromPalette.warmAccent,
                                        advance = fromPalette.advance,
                                        navigationRibbonIcon = fromPalette.navigationRibbonIcon,
                                        activityPanelSurface = fromPalette.activityPanelSurface,
                                        storylineEventIcon = fromPalette.storylineEventIcon
                                ),
                                toPalette,
                                t
                        )
                // goldenGlow and gameArea are interpolated here, after lerpPalette, each by lerp
                // between the two endpoints.
                lerpedPalette.copy(
                        goldenGlow = lerp(fromPalette.goldenGlow, toPalette.goldenGlow, t),
                        gameArea = lerp(fromPalette.gameArea, toPalette.gameArea, t)
                )
            }
        }
}
