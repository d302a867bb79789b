/*
 * Holds the packing viewport size, display and locale settings, row pitch and minimum group count;
 * usable is false when either size is infinite, NaN, zero or negative.
 */
package com.eltatec.ui.component.main.screen

data class SquarePackingEnvironment(
    val width: Float,
    val height: Float,
    val density: Float,
    val fontScale: Float,
    val locale: String,
    val rightToLeft: Boolean,
    val day: String,
    val timeZone: String,
    val rowPitch: Float,
    val minimumGroups: Int
) {
    val usable: Boolean
        get() = !width.isInfinite() && !width.isNaN() &&
            !height.isInfinite() && !height.isNaN() &&
            width > 0f && height > 0f
}
