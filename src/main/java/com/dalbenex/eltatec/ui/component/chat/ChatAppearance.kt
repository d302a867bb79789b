package com.dalbenex.eltatec.ui.component.chat

import androidx.compose.ui.graphics.Color
import com.dalbenex.eltatec.ui.component.theme.FcShadowToken
import com.dalbenex.eltatec.ui.component.theme.FcShadows
import com.dalbenex.eltatec.ui.component.theme.SolarPhase
import com.dalbenex.eltatec.ui.component.theme.SolarThemePalette
import com.dalbenex.eltatec.ui.component.theme.SolarThemePalettes

object ChatAppearance {
    /**
     * Chat colours always come from the DAY palette, whatever the current solar phase.
     */
    val contentPalette: SolarThemePalette = SolarThemePalettes.basePalette(SolarPhase.DAY)
    val accent = contentPalette.accent
    val error = contentPalette.vermilion
    val goldenGlow = contentPalette.goldenGlow
    val secondary = Color.White.copy(alpha = 0.75f)
    val disabled = Color.White.copy(alpha = 0.35f)
    val controlSurface = Color.Black.copy(alpha = 0.16f)
    val inputSurface = Color.White.copy(alpha = 0.06f)
    val menuSurface = Color(0xFF29252C)
    /**
     * The shadow is always built for a light theme at elevation 2, even in dark mode.
     */
    val contentShadow: FcShadowToken = FcShadows.createLayer(
        elevation = 2,
        isDarkTheme = false,
    )
}
