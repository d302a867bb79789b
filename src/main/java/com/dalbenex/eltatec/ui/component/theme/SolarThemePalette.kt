package com.dalbenex.eltatec.ui.component.theme

import androidx.compose.ui.graphics.Color

/** The colours of one solar phase (optionally tinted by a page theme), built by SolarThemePalettes. */
data class SolarThemePalette(
    val surface: Color,
    val onSurface: Color,
    val background: Color,
    val onBackground: Color,
    val surfaceHighlight: Color,
    val vermilion: Color,
    val accent: Color,
    val warmAccent: Color,
    val advance: Color,
    val goldenGlow: Color,
    val navigationRibbonIcon: Color,
    val gameArea: Color,
    val activityPanelSurface: Color,
    val storylineEventIcon: Color,
    val lightAccents: SolarLightAccentPalette?,
    val iridescence: List<Color>,
    val planetMapColors: Map<String, Color>,
)
