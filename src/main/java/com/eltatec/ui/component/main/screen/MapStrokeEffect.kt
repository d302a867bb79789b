/*
 * Describes a stroke animation by type, period in milliseconds, direction and lowest opacity; type
 * defaults to "none".
 */
package com.eltatec.ui.component.main.screen

data class MapStrokeEffect(
    val type: String = "none",
    val periodMs: Double = DEFAULT_PERIOD_MS,
    val clockwise: Boolean = true,
    val minOpacity: Double = DEFAULT_MIN_OPACITY,
) {
    companion object {
        const val DEFAULT_PERIOD_MS = 2_400.0
        const val DEFAULT_MIN_OPACITY = 0.35
    }
}
