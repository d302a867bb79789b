/*
 * Describes one siren to draw. lamp places the lamp point relative to base using radius, and
 * reflectors pairs a red and a blue colour with opposite angles, turn and turn plus pi.
 */
package com.dalbenex.eltatec.utils

import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import kotlin.math.PI

data class OutbreakSiren(
    val base: Offset,
    val radius: Float,
    val turn: Double,
    val presence: Float,
) {
    val lamp: Offset
        get() = base - Offset(0f, radius * 1.115f)
    val reflectors: List<Pair<Color, Double>>
        get() = listOf(
            Color(1f, 0.12f, 0.16f) to turn,
            Color(0.15f, 0.4f, 1f) to turn + PI,
        )
}
