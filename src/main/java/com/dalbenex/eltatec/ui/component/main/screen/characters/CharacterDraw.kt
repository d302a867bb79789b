/*
 * Bundles one character's state, pose, asset and time for drawing.
 */
package com.dalbenex.eltatec.ui.component.main.screen.characters

data class CharacterDraw(
    val state: CharacterState,
    val pose: CharacterPose,
    val asset: CharacterAsset,
    val time: Double
)
