/*
 * Suspends until the snapshotter loads a style built from the script and the timeline's phase at
 * time 0.0, then returns that style.
 */
package com.dalbenex.eltatec.ui.component.main.screen.playback

import com.mapbox.maps.Snapshotter
import com.mapbox.maps.Style
import kotlinx.coroutines.suspendCancellableCoroutine

internal suspend fun loadStyle(
    snapshotter: Snapshotter,
    script: PlaybackScript,
    timeline: PlaybackTimeline,
): Style {
    val styleJson = buildStyleJson(script, timeline.frameAt(0.0).phase)
    return suspendCancellableCoroutine { continuation ->
        snapshotter.setStyleListener(PlaybackStyleLoadListener(continuation))
        snapshotter.setStyleJson(styleJson)
    }
}
