/*
 * Asks for one session's playback. The limit defaults to 2000 and the cursor to empty.
 */
package com.dalbenex.eltatec.data.model.websocket

data class GamePlaybackRequest(
    val sessionId: String,
    val limit: Int = 2000,
    val cursor: String = ""
)
