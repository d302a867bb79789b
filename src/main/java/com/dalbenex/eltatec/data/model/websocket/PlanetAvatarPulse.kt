/*
 * Serializable count and color pair, defaulting to zero and an empty string.
 */
package com.dalbenex.eltatec.data.model.websocket

import java.io.Serializable

data class PlanetAvatarPulse (
    val count: Int = 0,
    val color: String = "",
) : Serializable
