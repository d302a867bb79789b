/*
 * Pairs a glyph with an offset, rotation angle, color and warmth value.
 */
package com.dalbenex.eltatec.utils

import androidx.compose.ui.graphics.Color

data class Dancer(
    val glyph: EffectGlyph,
    val dx: Double,
    val dy: Double,
    val angle: Double,
    val color: Color,
    val warmth: Double
)
