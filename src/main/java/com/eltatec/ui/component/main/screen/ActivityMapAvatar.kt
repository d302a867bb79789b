/*
 * Immutable record of one avatar's id, user code, emoji, coordinates, two flags and an optional
 * pulse.
 */
package com.eltatec.ui.component.main.screen

import com.dalbenex.eltatec.data.model.websocket.PlanetAvatarPulse

/**
 * Data class equality and copy() cover all eight fields; pulse may be null.
 */
data class ActivityMapAvatar(
    val id: String,
    val userCode: String,
    val emoji: String,
    val latitude: Double,
    val longitude: Double,
    val live: Boolean,
    val returning: Boolean,
    val pulse: PlanetAvatarPulse?,
)
