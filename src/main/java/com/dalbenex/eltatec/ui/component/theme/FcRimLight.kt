package com.dalbenex.eltatec.ui.component.theme

import androidx.compose.ui.graphics.Color

/** Shared rim-light color helper. */
object FcRimLight {
    /**
     * White rim-light (highlight / accent border) colour at [alpha]; the alpha is divided by 4 while
     * the active solar phase is dark.
     */
    fun rimLightColor(alpha: Float): Color {
        val needsCompensation = SolarThemeController.activePhase.isDark
        // Dark phases get a quarter of the alpha, so 0.4 becomes 0.1; light phases keep alpha
        // unchanged.
        val effective = if (needsCompensation) alpha / 4f else alpha
        return Color.White.copy(alpha = effective)
    }
}
