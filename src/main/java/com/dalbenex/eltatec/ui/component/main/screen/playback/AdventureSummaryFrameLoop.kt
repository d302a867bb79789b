package com.dalbenex.eltatec.ui.component.main.screen.playback

import androidx.compose.runtime.withFrameNanos
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.isActive

/**
 * Writes each frame's timestamp into origin before the map updates, until the scope is cancelled.
 */
suspend fun CoroutineScope.adventureSummaryFrameLoop(map: PlaybackMapView, origin: Ref.LongRef) {
    while (isActive) withFrameNanos {
        // The first frame (origin still 0) advances by 0, like the screen's own loop.
        val elapsedNanos = if (origin.element == 0L) 0L else it - origin.element
        origin.element = it
        map.updatePlaybackFrame(elapsedNanos)
    }

}
