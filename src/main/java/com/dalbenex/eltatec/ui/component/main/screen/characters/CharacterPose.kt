/*
 * Pairs placement, scale, hop, tint and size with an incoming clock, optional outgoing clock and
 * blend value.
 */
package com.dalbenex.eltatec.ui.component.main.screen.characters

data class CharacterPose(
    val placement: CharacterPlacement,
    val scale: Double,
    val hop: Double,
    val incoming: CharacterClock,
    val outgoing: CharacterClock?,
    val blend: Double,
    val height: Double,
    val tint: List<Float>,
    val width: Double
)
