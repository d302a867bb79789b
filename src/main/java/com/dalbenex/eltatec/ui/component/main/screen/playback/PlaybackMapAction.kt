/*
 * Groups three callbacks over one PlaybackMapView by mode. Mode 0 returns the view, mode 1 maps a
 * PlaybackPlace to screen coordinates, and any other mode turns seven gesture switches off when
 * the script is playable and on when it is not.
 */
package com.dalbenex.eltatec.ui.component.main.screen.playback

import com.mapbox.maps.plugin.gestures.generated.GesturesSettings

class PlaybackMapAction(
    private val mapView: PlaybackMapView,
    private val mode: Int
) : (Any?) -> Any {
    override fun invoke(p1: Any?): Any {
        return when (mode) {
            0 -> {
                mapView
            }
            1 -> {
                val point = p1 as PlaybackPlace
                val screen = mapView.map.mapboxMap.pixelForCoordinate(point.toPoint())
                // Pixels are divided by density and written into the shared touchPoint, which is
                // then returned, so each call overwrites the previous result; pixel (300, 600) at
                // density 3.0 becomes (100, 200).
                mapView.touchPoint.set(
                    (screen.x / mapView.density).toFloat(),
                    (screen.y / mapView.density).toFloat()
                )
                mapView.touchPoint
            }
            else -> {
                val builder = p1 as GesturesSettings.Builder
                builder.setScrollEnabled(!mapView.script.playable)
                builder.setPinchToZoomEnabled(!mapView.script.playable)
                builder.setRotateEnabled(!mapView.script.playable)
                builder.setPitchEnabled(!mapView.script.playable)
                builder.setDoubleTapToZoomInEnabled(!mapView.script.playable)
                builder.setDoubleTouchToZoomOutEnabled(!mapView.script.playable)
                builder.setQuickZoomEnabled(!mapView.script.playable)
                Unit
            }
        }
    }
}
