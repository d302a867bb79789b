/*
 * Holds a reply made of a success flag, a reason string and optional detail.
 */
package com.dalbenex.eltatec.data.model.websocket

data class GamePlaybackResponse(
    val ok: Boolean = false,
    val reason: String = "",
    val detail: GamePlaybackDetail? = null
)
