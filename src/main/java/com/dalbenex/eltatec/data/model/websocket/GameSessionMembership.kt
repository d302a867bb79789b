/*
 * Wraps a nullable list of GameSession entries, which is null by default.
 */
package com.dalbenex.eltatec.data.model.websocket

import java.io.Serializable

data class GameSessionMembership(
    val sessions: List<GameSession>? = null
) : Serializable
