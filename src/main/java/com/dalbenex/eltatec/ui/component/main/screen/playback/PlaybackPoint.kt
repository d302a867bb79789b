/*
 * Pairs a place with a Long time value; both fields decide equality.
 */
package com.dalbenex.eltatec.ui.component.main.screen.playback

data class PlaybackPoint(val place: PlaybackPlace, val time: Long)
