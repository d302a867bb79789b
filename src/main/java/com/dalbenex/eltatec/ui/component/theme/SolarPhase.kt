package com.dalbenex.eltatec.ui.component.theme

/** The light of the sun at the user's place, from SolarPhaseCalculator; blue hour and night are dark. */
enum class SolarPhase(val isDark: Boolean) {
    DAY(false),
    GOLDEN_HOUR(false),
    BLUE_HOUR(true),
    NIGHT(true),
}
