/*
 * Immutable playable entry with a random UUID id by default, optional title, duration, url, group
 * and speech, and a lead-in flag. The companion formats durations as seconds for display.
 */
package com.dalbenex.eltatec.ui.component.common.media

import java.util.UUID
import kotlin.math.roundToLong

data class MediaPlayerItem(
    val id: String = UUID.randomUUID().toString(),
    val title: String? = null,
    val duration: Double? = null,
    val url: String? = null,
    val group: MediaPlayerGroup? = null,
    val speech: MediaSpeech? = null,

    // 前导语标记（默认 false）
    val isLeadIn: Boolean = false,
) {
    companion object {
        /**
         * Formats a duration in seconds as h:mm:ss or m:ss; returns "--" when missing or not finite.
         */
        fun formatDuration(duration: Double?): String {
            if (duration == null || duration.isNaN() || duration.isInfinite()) {
                return "--"
            }
            // Rounds to the nearest second and clamps negatives to 0; for example 59.6 becomes
            // 1:00, and 3725.4 becomes 3725, shown as 1:02:05.
            val seconds = duration.roundToLong().coerceAtLeast(0L)
            val h = seconds / 3600
            val m = (seconds % 3600) / 60
            val s = seconds % 60
            return if (seconds >= 3600) {
                "%d:%02d:%02d".format(h, m, s)
            } else {
                "%d:%02d".format(m, s)
            }
        }
    }
}
