/*
 * Bundles an icon's scale, rotation and opacity, defaulting to 1.0, 0.0 and 1.0.
 */
package com.eltatec.ui.component.main.screen

data class PlanetIconFrame(
    val scale: Double = 1.0,
    val rotation: Double = 0.0,
    val opacity: Double = 1.0,
)
