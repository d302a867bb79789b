/*
 * Five named accent colors kept as one immutable value with generated equality and copy.
 */
package com.dalbenex.eltatec.ui.component.theme

import androidx.compose.ui.graphics.Color

data class SolarLightAccentPalette(
    val vermilion: Color,
    val mandarin: Color,
    val coral: Color,
    val amber: Color,
    val marigold: Color,
)
