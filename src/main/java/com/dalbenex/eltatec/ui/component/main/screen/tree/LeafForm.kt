/*
 * Gives each leaf shape a constant length scale and bulge.
 */
package com.dalbenex.eltatec.ui.component.main.screen.tree

internal enum class LeafForm(val lengthScale: Double, val bulge: Double) {
    ALMOND(1.0, 0.42),
    ROUND(0.85, 0.5),
    PETAL(0.75, 0.6),
    LANCE(1.35, 0.2),
    NEEDLE(1.1, 0.14),
    /**
     * FAN and SNOW carry identical numbers.
     */
    FAN(1.0, 0.5),
    SNOW(1.0, 0.5),
}
