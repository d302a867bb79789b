/*
 * Pairs a clip index with a phase, the fraction played through that clip.
 */
package com.dalbenex.eltatec.ui.component.main.screen.characters

data class CharacterAnimation(
    val clip: Int,
    val phase: Float,
)
