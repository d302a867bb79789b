package com.dalbenex.eltatec.ui.component.common

/**
 * Per-frame displacement and rotation of a tile: offsets are fractions of the tile's
 * size, rotation is in degrees.
 */
data class FcWiggleTransform(
    val xFraction: Float = 0f,
    val yFraction: Float = 0f,
    val degrees: Float = 0f,
)
