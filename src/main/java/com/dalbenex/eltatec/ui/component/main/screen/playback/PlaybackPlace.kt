/*
 * Holds one latitude and longitude pair that the painter's projection turns into screen points.
 */
package com.dalbenex.eltatec.ui.component.main.screen.playback

data class PlaybackPlace(val lat: Double, val lng: Double)
