/*
 * Camera pose for playback: center place plus zoom, pitch and bearing.
 */
package com.dalbenex.eltatec.ui.component.main.screen.playback

data class PlaybackCamera(
    val center: PlaybackPlace, val zoom: Double, val pitch: Double, val bearing: Double
)
