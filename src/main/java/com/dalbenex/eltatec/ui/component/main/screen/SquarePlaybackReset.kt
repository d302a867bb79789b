package com.dalbenex.eltatec.ui.component.main.screen

import androidx.compose.runtime.MutableIntState
import kotlinx.coroutines.delay

private class SquarePlaybackReset(
    private val playbackPage: MutableIntState,
    private val visible: Boolean,
) {
    /** Clears the playback page, then sets it to [value]'s page after a short delay when allowed. */
    suspend operator fun invoke(value: Pair<Boolean, Int>) {
        val (settled, index) = value
        // Cleared first so no page plays during the wait. If hidden or settled, it stays -1.
        playbackPage.intValue = -1
        if (visible && !settled) {
            // If cancelled during this delay, the page remains -1.
            delay(120L)
            playbackPage.intValue = index
        }
    }
}
