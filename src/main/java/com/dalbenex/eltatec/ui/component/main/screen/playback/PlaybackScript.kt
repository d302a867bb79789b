package com.dalbenex.eltatec.ui.component.main.screen.playback

/**
 * Fields from start onward may be null or empty; the summary omits any part that is missing, blank
 * or zero.
 */
data class PlaybackScript(
    val sessionId: String,
    val gameId: String,
    val title: String,
    val path: List<PlaybackPoint>,
    val moments: List<PlaybackMoment>,
    val start: Long?,
    val end: Long?,
    val subjectAvatarUrl: String = "",
    val tracks: List<PlaybackTrack> = emptyList(),
    val leadTrackId: String? = null,
    /** Null → computed from the path. */
    val distanceOverride: Double? = null,
    val showDistance: Boolean = true,
    /** Optional line appended to the summary. */
    val captionNote: String = "",
    val captionVisible: Boolean = true,
    val fadeOverflow: Boolean = false,
) {
    /** [distanceOverride], else the summed distance between consecutive path points. */
    val distance: Double get() = distanceOverride
        ?: path.zipWithNext().sumOf { (from, to) -> geodesicDistance(from.place, to.place) }

    /**
     * Animation needs at least one segment, so two points; with fewer, the computed distance is
     * also 0.
     */
    val playable: Boolean get() = path.size >= 2
}
