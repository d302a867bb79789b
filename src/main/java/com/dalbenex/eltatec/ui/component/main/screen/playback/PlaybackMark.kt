package com.dalbenex.eltatec.ui.component.main.screen.playback

/** 장소 하나와 그 장소의 appearance 값을 묶은 표식. */
data class PlaybackMark(val place: PlaybackPlace, val appearance: Double)
