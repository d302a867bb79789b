package com.dalbenex.eltatec.ui.component.main.screen.playback

/**
 * The drawing area in dp (the export's 360x640 units by default), with the top and bottom insets
 * the camera keeps the route out of; the bottom holds the 112 dp footer.
 */
data class PlaybackViewport(
    val width: Double = 360.0,
    val height: Double = 640.0,
    val top: Double = 0.0,
    val bottom: Double = 112.0,
)
