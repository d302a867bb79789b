/*
 * Each mood pairs a left and a right eye shape. The shapes vary height, width, tilt and lift, and
 * BaristaEyeShape.open is used unchanged.
 */
package com.dalbenex.eltatec.ui.component.common.barista

/** The Barista's expression: the shape each eye animates to. */
enum class BaristaMood(
    internal val left: BaristaEyeShape,
    internal val right: BaristaEyeShape,
) {
    HAPPY(BaristaEyeShape(height = 0.6, lift = 0.2), BaristaEyeShape(height = 0.6, lift = 0.2)),
    CURIOUS(BaristaEyeShape.open, BaristaEyeShape(height = 1.15, tilt = 0.12, lift = 0.1)),
    TALKING(BaristaEyeShape.open, BaristaEyeShape.open),
    SLEEPY(BaristaEyeShape(height = 0.35), BaristaEyeShape(height = 0.35)),
    SURPRISED(BaristaEyeShape(height = 1.3, width = 1.15), BaristaEyeShape(height = 1.3, width = 1.15)),
    /**
     * Only the right eye nearly closes.
     */
    WINK(BaristaEyeShape.open, BaristaEyeShape(height = 0.1, lift = 0.1)),
    /**
     * Opposite tilts slant the two eyes as mirror images.
     */
    ANNOYED(BaristaEyeShape(height = 0.55, tilt = -0.2), BaristaEyeShape(height = 0.55, tilt = 0.2)),
}
