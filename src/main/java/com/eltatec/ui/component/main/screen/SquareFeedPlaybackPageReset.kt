package com.eltatec.ui.component.main.screen

import androidx.compose.runtime.MutableIntState
import kotlinx.coroutines.delay

// 재생 페이지를 비운 뒤, busy가 아니면 120 ms 후 현재 페이지로 되돌린다.
private suspend fun squareFeedPlaybackPageReset(
    playbackPage: MutableIntState,
    current: Pair<Boolean, Int>,
) {
    val (busy, page) = current
    // Clearing to -1 first makes restoring the same page a real state change.
    playbackPage.intValue = -1
    if (!busy) {
        delay(120L)
        playbackPage.intValue = page
    }
}
