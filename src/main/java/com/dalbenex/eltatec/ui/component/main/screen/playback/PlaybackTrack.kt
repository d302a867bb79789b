/*
 * Holds a track's id, avatar URL and route as separate point segments.
 */
package com.dalbenex.eltatec.ui.component.main.screen.playback

data class PlaybackTrack(
    val id: String,
    val avatarUrl: String,
    val segments: List<List<PlaybackPoint>>,
)
