package com.dalbenex.eltatec.data.model.websocket

import java.io.Serializable

/**
 * API 응답 매핑
 */
data class GameSessionResponse(
    val ok: Boolean = false,
    val reason: String = "",
    val reasonCode: String = "",
    val session: GameSession = GameSession()
) : Serializable
