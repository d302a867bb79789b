/*
 * Publishes player facts into Compose state: duration in whole seconds, whether a first frame has
 * rendered, and displayed video size through a callback.
 */
package com.dalbenex.eltatec.utils

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.media3.common.Player
import androidx.media3.common.VideoSize
import kotlin.math.roundToLong

class PlayerListener(
    private val videoSizeCallback: State<((Float, Float) -> Unit)>,
    private val firstFrameRendered: MutableState<Boolean>,
    private val durationSeconds: MutableState<Long?>
) : Player.Listener {
    override fun onEvents(player: Player, events: Player.Events) {
        if (events.contains(Player.EVENT_TIMELINE_CHANGED) || events.contains(Player.EVENT_PLAYBACK_STATE_CHANGED)) {
            // Unknown or non-positive durations are published as null; otherwise rounded to whole seconds
            val vetted = player.duration.takeIf { it > 0 }
            // Rounds to the nearest second, e.g. 90,500 ms gives 91 and 90,499 ms gives 90.
            durationSeconds.value = vetted?.let { (it / 1000.0).roundToLong() }
        }
    }

    override fun onRenderedFirstFrame() {
        firstFrameRendered.value = true
    }

    override fun onVideoSizeChanged(size: VideoSize) {
        // The pixel aspect ratio gives the display width, e.g. 1440 pixels wide at ratio 1.5 gives
        // 2160.
        val width = size.width.toFloat() * size.pixelWidthHeightRatio
        val height = size.height.toFloat()
        // Zero or non-finite sizes are skipped; the callback is read from state on each call, so
        // the latest one runs.
        if (width > 0f && height > 0f && !width.isInfinite() && !width.isNaN()) {
            videoSizeCallback.value.invoke(width, height)
        }
    }
}
