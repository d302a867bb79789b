/*
 * Pushes each PlaybackFrame into a Mapbox style: the phase sets the basemap import config and
 * recolours the line layers, the progress trims the glow and main lines, and the tracks replace
 * the "playback-tracks" source features. The private fields cache the last applied values, so
 * unchanged parts of a frame cost no style calls.
 */
package com.dalbenex.eltatec.ui.component.main.screen.playback

import com.mapbox.bindgen.Value
import com.mapbox.geojson.Feature
import com.mapbox.geojson.FeatureCollection
import com.mapbox.geojson.LineString
import com.mapbox.maps.Style
import com.mapbox.maps.extension.style.sources.generated.GeoJsonSource
import com.mapbox.maps.extension.style.sources.getSourceAs
import com.dalbenex.eltatec.ui.component.theme.SolarPhase

/**
 * Remembers what was last applied so [applyFrame] only updates the style
 * when the phase, the progress or the tracks of a [PlaybackFrame] change.
 */
internal class PlaybackTrail {
    /**
     * Negative infinity makes the first track update pass the 30 Hz gap check.
     */
    private var time = Double.NEGATIVE_INFINITY
    private var phase: SolarPhase? = null
    private var tracks: List<DrawnPlaybackTrack>? = null
    private var progress: Double? = null

    fun applyFrame(style: Style, frame: PlaybackFrame, throttle: Boolean) {
        if (frame.phase != phase) {
            val basemap = basemapConfig(frame.phase)
            for ((key, value) in basemap) {
                style.setStyleImportConfigProperty(
                    "basemap", key,
                    if (value is Boolean) Value(value) else Value(value.toString()),
                )
            }
            // Masking keeps the low 24 bits and drops alpha, so 0xFF102030 becomes "#102030".
            val glow = Value(String.format("#%06x", backgroundColor(frame.phase) and 0xffffff))
            for (layer in listOf("playback-glow", "playback-line", "playback-tracks-line")) {
                style.setStyleLayerProperty(layer, "line-color", glow)
            }
            phase = frame.phase
        }
        if (frame.progress != progress) {
            // The trim range hides the part of the line from progress to its end.
            val trim = Value(listOf(Value(frame.progress), Value(1.0)))
            for (layer in listOf("playback-glow", "playback-line")) {
                style.setStyleLayerProperty(layer, "line-trim-offset", trim)
            }
            progress = frame.progress
        }
        if (frame.tracks != tracks) {
            // When throttled, track updates run at most at 30 Hz unless the
            // frame is finished or time went backwards.
            if (!throttle || frame.finished ||
                frame.time < time || frame.time - time >= 1.0 / 30.0
            ) {
                val features = frame.tracks.flatMap { track ->
                    track.segments.filter { it.size >= 2 }.map { segment ->
                        Feature.fromGeometry(LineString.fromLngLats(segment.map(PlaybackPlace::toPoint)))
                    }
                }
                val source = style.getSourceAs<GeoJsonSource>("playback-tracks")
                // If the source is absent nothing is drawn, but the cache below still records
                // these tracks.
                source?.featureCollection(FeatureCollection.fromFeatures(features))
                tracks = frame.tracks
                time = frame.time
            }
        }
    }
}
