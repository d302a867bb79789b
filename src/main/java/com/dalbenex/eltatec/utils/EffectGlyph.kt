package com.dalbenex.eltatec.utils

import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Rect

/**
 * One laid-out glyph: its bounds on screen, the line it sits on, its text,
 * its outline points, and the em size and ascent of its font.
 */
data class EffectGlyph(
    val rect: Rect,
    val line: Int,
    val text: String,
    val outline: List<Offset>,
    val em: Float,
    val ascent: Float,
) {
    /**
     * Computed from rect on each read, so copies with another rect stay consistent.
     */
    val center: Offset get() = rect.center
}
