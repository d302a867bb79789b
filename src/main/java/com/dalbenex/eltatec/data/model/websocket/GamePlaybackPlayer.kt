/*
 * Names a playback player by code, nickname and avatar URL, each empty by default.
 */
package com.dalbenex.eltatec.data.model.websocket

data class GamePlaybackPlayer(
    val userCode: String = "",
    val nickname: String = "",
    val avatarImageUrl: String = ""
)
