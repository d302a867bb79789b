/*
 * Holds an optional status emoji and pulse, both defaulting to null.
 */
package com.dalbenex.eltatec.data.model.websocket

import java.io.Serializable

data class PlanetMapViewer(
    val statusEmoji: String? = null,
    val pulse: PlanetAvatarPulse? = null,
) : Serializable
