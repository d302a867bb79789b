/*
 * Holds one track's drawable form: its place segments and optional head.
 */
package com.dalbenex.eltatec.ui.component.main.screen.playback

data class DrawnPlaybackTrack(
    val id: String,
    val segments: List<List<PlaybackPlace>>,
    val head: PlaybackPlace?
)
