/*
 * Serializable user code, status emoji and optional PlanetAvatarPulse, each defaulting to empty or
 * null.
 */
package com.dalbenex.eltatec.data.model.websocket

import java.io.Serializable

data class ActivityAvatarAsset(
    val userCode: String = "",
    val statusEmoji: String = "",
    val pulse: PlanetAvatarPulse? = null,
) : Serializable
