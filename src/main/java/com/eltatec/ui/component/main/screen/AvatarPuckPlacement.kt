/*
 * Holds a puck position on the map and an optional heading in degrees.
 */
package com.eltatec.ui.component.main.screen

data class AvatarPuckPlacement(
    val x: Double,
    val y: Double,
    val directionDegrees: Float?,
)
