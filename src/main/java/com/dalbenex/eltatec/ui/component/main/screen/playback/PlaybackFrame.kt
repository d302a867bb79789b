package com.dalbenex.eltatec.ui.component.main.screen.playback

import com.dalbenex.eltatec.ui.component.theme.SolarPhase

/**
 * The complete rendered state of one frame.
 */
data class PlaybackFrame(
    val camera: PlaybackCamera,
    val phase: SolarPhase,
    val progress: Double,
    val head: PlaybackPlace,
    val headVisibility: Double,
    val moments: List<PlaybackMark>,
    val time: Double,
    val tracks: List<DrawnPlaybackTrack>,
    val finished: Boolean,
)
