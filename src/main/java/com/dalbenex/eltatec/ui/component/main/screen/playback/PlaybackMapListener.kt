/*
 * Feeds map events into the snapshot cycle. Camera changes and idle both set needsRefresh for the
 * frame tick to act on, and each finished snapshot bitmap, possibly null, is posted to the main
 * looper as a PlaybackMapSnapshotTask.
 */
package com.dalbenex.eltatec.ui.component.main.screen.playback

import android.graphics.Bitmap
import android.os.Handler
import android.os.Looper
import com.mapbox.maps.CameraChanged
import com.mapbox.maps.CameraChangedCallback
import com.mapbox.maps.MapIdle
import com.mapbox.maps.MapIdleCallback
import com.mapbox.maps.MapView

class PlaybackMapListener(
    private val mapView: PlaybackMapView
) : MapView.OnSnapshotReady, CameraChangedCallback, MapIdleCallback {
    override fun onSnapshotReady(bitmap: Bitmap?) {
        Handler(Looper.getMainLooper()).post(PlaybackMapSnapshotTask(mapView, bitmap))
    }

    override fun run(eventData: CameraChanged) {
        mapView.needsRefresh = true
    }

    override fun run(eventData: MapIdle) {
        mapView.needsRefresh = true
    }
}
