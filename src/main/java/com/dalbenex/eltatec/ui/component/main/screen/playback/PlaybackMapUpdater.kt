/*
 * Pushes the composable's current inputs into the map view on each call. Bitmaps are always copied
 * and lighting is always reapplied. The viewport, timeline and painter are rebuilt only when the
 * latitude or longitude changes and the view has a nonzero size.
 */
package com.dalbenex.eltatec.ui.component.main.screen.playback

import android.graphics.Bitmap
import androidx.compose.runtime.MutableState
import com.mapbox.maps.plugin.gestures.gestures
import com.dalbenex.eltatec.ui.component.login.CaseDispatchLambda
import com.dalbenex.eltatec.ui.component.theme.SolarPhase

// 재생 지도 뷰에 아바타와 동행 이미지, 위치에 맞춘 뷰포트·타임라인·그리기 묶음, 조명을 적용합니다.
class PlaybackMapUpdater(
    private val mapView: PlaybackMapView,
    private val latitude: Float,
    private val longitude: Float,
    private val solarPhase: SolarPhase,
    private val avatarState: MutableState<Bitmap?>,
    private val companionsState: MutableState<Map<String, Bitmap>>
) : () -> Unit {
    override fun invoke() {
        val avatar = avatarState.value
        val companions = companionsState.value
        mapView.avatar = avatar
        mapView.companionImages = companions

        // Latitude is stored as zoom and longitude as offset, and both are compared with the
        // previous values by exact equality.
        val newZoom = latitude.toDouble()
        val newOffset = longitude.toDouble()
        val d = mapView.density
        val scr = mapView.script
        // The new values are stored even when width or height is 0, in which case nothing is
        // rebuilt on this call.
        if (newZoom != mapView.zoom || newOffset != mapView.offset) {
            mapView.zoom = newZoom
            mapView.offset = newOffset
            if (mapView.width > 0 && mapView.height > 0) {
                // Clearing cachedFlag makes the next PlaybackEffect frame reapply its gesture
                // settings over the ones set here.
                mapView.cachedFlag = null
                val gestures = mapView.map.gestures
                gestures.updateSettings { CaseDispatchLambda(15)(this) }
                // Size is converted to density-independent units, so 1080 by 2160 pixels at
                // density 3.0 gives 360 by 720.
                mapView.viewport = 
                    PlaybackViewport(mapView.width.toDouble() / d, mapView.height.toDouble() / d, mapView.zoom, mapView.offset + 112)
                mapView.timeline = if (scr.playable) 
                    PlaybackTimeline(scr, mapView.viewport, mapView.phase) else null
                mapView.painter = 
                    PlaybackPainter(mapView.context, scr, mapView.timeline)
            }
        }
        mapView.setLight(solarPhase)
    }
}
