/*
 * Holds a named clip: start index, frame count and duration.
 */
package com.dalbenex.eltatec.ui.component.main.screen.characters

data class CharacterClip(
    val name: String,
    val start: Int,
    val frames: Int,
    val duration: Float
)
