package com.dalbenex.eltatec.ui.component.main.screen.playback

/** id와 위치(point)로 이루어진 플레이백 순간. */
data class PlaybackMoment(val id: String, val point: PlaybackPoint)
