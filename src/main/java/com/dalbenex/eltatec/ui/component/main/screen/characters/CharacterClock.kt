/*
 * Playback settings for one clip from anchor, offset and rate; defaults loop, unnamed, falling
 * back to idle.
 */
package com.dalbenex.eltatec.ui.component.main.screen.characters

data class CharacterClock(
    val clip: String,
    val anchor: Double,
    val offset: Double,
    val rate: Double,
    val named: Boolean = false,
    val loops: Boolean = true,
    val fallback: String = "idle"
)
