/*
 * Holds one grid day's drawing data: decoration flag, motif, rotation and offsets.
 */
package com.eltatec.ui.component.main.screen

import java.time.LocalDate

/**
 * Undecorated days get all zeros; decorated rotation ranges -8 to 8 and offsets ±0.09.
 */
data class ComposerDecoration(
    val date: LocalDate,
    val decorated: Boolean,
    val motif: Int,
    val rotation: Float,
    val offsetX: Float,
    val offsetY: Float,
)
