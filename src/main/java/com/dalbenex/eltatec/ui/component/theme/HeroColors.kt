/*
 * Value holder grouping the text, plate, knob and knob icon colors.
 */
package com.dalbenex.eltatec.ui.component.theme

import androidx.compose.ui.graphics.Color

data class HeroColors(
    val text: Color,
    val plate: Color,
    val knob: Color,
    val knobIcon: Color
)
