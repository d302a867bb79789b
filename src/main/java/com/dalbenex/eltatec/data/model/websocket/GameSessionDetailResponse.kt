/*
 * Holds a success flag, a failure reason and a GameDetail; every field has a default value.
 */
package com.dalbenex.eltatec.data.model.websocket

import java.io.Serializable

data class GameSessionDetailResponse(
    val ok: Boolean = false,
    val reason: String = "",
    val detail: GameDetail = GameDetail()
) : Serializable
