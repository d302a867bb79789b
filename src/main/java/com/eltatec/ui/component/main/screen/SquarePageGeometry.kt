/*
 * Works out the page rectangle from a container size and top/bottom insets, inset on every side by
 * the theme's tight spacing. Negative, NaN or infinite inputs count as zero, and a container too
 * small for the insets gives zero width or height instead of a negative one.
 */
package com.eltatec.ui.component.main.screen

import com.dalbenex.eltatec.ui.component.theme.FcSpacing

// ── PAGE GEOMETRY ────────────────────────────────────────────────────────────

val squarePageInset: Float get() = FcSpacing.tight.value

val squareGridSeam: Float get() = FcSpacing.gridSeam.value

// Keeps only finite positive values; anything else becomes 0.
fun positiveOrZero(px: Float): Float =
    if (px.isFinite() && px > 0f) px else 0f

fun pageBounds(
    containerW: Float,
    containerH: Float,
    topInset: Float,
    bottomInset: Float
): SquarePageBounds {
    val left = squarePageInset
    // With an inset of 8, topInset 24, bottomInset 16 and containerH 600, top is 32 and height is
    // 600 - 24 - 16 - 16 = 544.
    val top = squarePageInset + positiveOrZero(topInset)
    return SquarePageBounds(
        left = left,
        top = top,
        width = (positiveOrZero(containerW) - squarePageInset * 2f).coerceAtLeast(0f),
        height = (
            positiveOrZero(containerH) -
                positiveOrZero(topInset) -
                positiveOrZero(bottomInset) -
                squarePageInset * 2f
            ).coerceAtLeast(0f)
    )
}
