/*
 * Describes one playback session with its players and points. Every field has a default, so a
 * missing value becomes an empty string, an empty list, false, or WGS84.
 */
package com.dalbenex.eltatec.data.model.websocket

data class GamePlaybackDetail(
    val sessionId: String = "",
    val gameId: String = "",
    val eventCode: String = "",
    val title: String = "",
    val source: String = "",
    val coordSystem: String = "WGS84",
    val complete: Boolean = false,
    val players: List<GamePlaybackPlayer> = emptyList(),
    val points: List<GamePlaybackPoint> = emptyList(),
    val nextCursor: String = ""
)
