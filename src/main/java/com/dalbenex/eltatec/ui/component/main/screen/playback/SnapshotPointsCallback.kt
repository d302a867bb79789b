/*
 * Fills a shared map with screen positions when the snapshot overlay is drawn. Each entry is keyed
 * by place: the frame's head, every moment's place and each track head that is present.
 */
package com.dalbenex.eltatec.ui.component.main.screen.playback

import android.graphics.PointF
import com.mapbox.maps.SnapshotOverlay
import com.mapbox.maps.SnapshotOverlayCallback
import java.util.LinkedHashMap

internal class SnapshotPointsCallback(
    private val frame: PlaybackFrame,
    private val points: LinkedHashMap<PlaybackPlace, PointF>,
) : SnapshotOverlayCallback {

    override fun onSnapshotOverlay(overlay: SnapshotOverlay) {
        (
            listOf(frame.head) + frame.moments.map(PlaybackMark::place)
                + frame.tracks.mapNotNull(DrawnPlaybackTrack::head)
            ).forEach { place ->
            val screen = overlay.screenCoordinate(place.toPoint())
            // Each screen coordinate is divided by 3, so (300, 90) is stored as (100, 30). A
            // repeated place keeps its last value but its first insertion order.
            points[place] = PointF(
                screen.x.toFloat() / 3f,
                screen.y.toFloat() / 3f,
            )
        }
    }
}
