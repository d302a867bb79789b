/*
 * Immutable target description of one character: url, placement, clip with rate, looping and
 * fallback, size, a four-channel tint, and the entrance, exit and appearance-update phases that
 * time its fades.
 */
package com.dalbenex.eltatec.ui.component.main.screen.characters

import com.dalbenex.eltatec.data.model.websocket.GeoGameAnimationPhase

data class CharacterState(
    val id: String, val url: String, val placement: CharacterPlacement,
    val clip: String, val rate: Double, val height: Double, val tint: List<Float>,
    val entrance: GeoGameAnimationPhase, val exit: GeoGameAnimationPhase,
    val appearanceUpdate: GeoGameAnimationPhase,
    val named: Boolean, val loops: Boolean, val fallback: String,
    val transitions: Map<String, String>, val durations: Map<String, Double>,
    val width: Double
)
