/*
 * Turns one map camera state into up to three outputs: a summary camera stored on PlanetViewModel,
 * a main-camera report sent to MainViewModel, and a content viewport with its visible size in
 * points. The summary camera is set on each call. The other two outputs need a laid-out MapView
 * and a camera that is not moving. The viewport also needs shouldPublishViewport and an unlocked
 * viewport. Both sets of bounds come from visibleCameraBounds, which pulls the east edge in by the
 * right overlay's width. The viewport's latitude range is then shrunk by topInset and bottomInset,
 * and pixel sizes are divided by display density before they are reported.
 */
package com.eltatec.ui.component.main.screen

import android.content.Context
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import com.mapbox.maps.CameraOptions
import com.mapbox.maps.CameraState
import com.mapbox.maps.CoordinateBounds
import com.mapbox.maps.EdgeInsets
import com.mapbox.maps.MapView
import com.mapbox.geojson.Point
import com.dalbenex.eltatec.data.model.websocket.ContentViewport
import com.dalbenex.eltatec.data.model.websocket.ContentViewportPoints
import com.dalbenex.eltatec.data.model.websocket.UiStateMapCamera
import com.dalbenex.eltatec.ui.component.main.MainViewModel
import com.dalbenex.eltatec.ui.component.main.PlanetViewModel

/**
 * 把地图相机状态同步到 PlanetViewModel，并按需上报主相机范围和内容视口。
 */
class CameraViewportUpdater(
    private val cameraState: CameraState?,
    private val shouldPublishViewport: Boolean,
    private val planetViewModel: PlanetViewModel,
    private val cameraChanged: Boolean,
    private val isMoving: Boolean,
    private val context: Context,
    private val mainViewModel: MainViewModel,
    private val topInset: Double,
    private val bottomInset: Double,
    private val rightPaddingState: State<Number>,
    private val mapViewState: MutableState<MapView?>
) : () -> Unit {
    /**
     * Requires a non-null cameraState, because the next line asserts it with !!.
     */
    override fun invoke() {
        val state = cameraState!!
        val center = state.center
        val padding = state.padding
        // 右侧内边距扣掉浮层宽度，最小为 0
        val rightPadding = padding.right - rightPaddingState.value.toInt()
        // The overlay width is truncated to Int before subtracting. For example, padding.right 300
        // with an overlay of 120 gives 180, while an overlay of 400 gives -100, which is clamped
        // to 0.
        val summaryPadding = EdgeInsets(
            padding.top,
            padding.left,
            padding.bottom,
            if (rightPadding < 0.0) 0.0 else rightPadding,
        )
        // Same view as the live camera, but with padding that ignores the overlay strip on the
        // right.
        val summaryCamera = CameraOptions.Builder()
            .center(state.center)
            .zoom(state.zoom)
            .bearing(state.bearing)
            .pitch(state.pitch)
            .padding(summaryPadding)
            .build()
        planetViewModel.summaryMapCamera = summaryCamera

        val mapView = mapViewState.value
        // A view with zero width or height has not been measured, so no bounds or sizes are
        // derived from it.
        if (mapView != null && mapView.width > 0 && mapView.height > 0) {
            // The main camera is reported only when the caller flags a change and movement has
            // stopped.
            if (cameraChanged && !isMoving) {
                // This camera has no padding, so its bounds cover the whole view;
                // visibleCameraBounds then trims the overlay strip.
                val mainCamera = CameraOptions.Builder()
                    .center(state.center)
                    .zoom(state.zoom)
                    .bearing(state.bearing)
                    .pitch(state.pitch)
                    .build()
                val bounds = visibleCameraBounds(rightPaddingState, mapView, mainCamera)
                // Sizes go out in density-independent units. For example, a 1080 px wide view at
                // density 2.75 reports about 392.7.
                val density = context.resources.displayMetrics.density.toDouble()
                // Bounds are passed in the order north, south, west, east.
                val uiCamera = UiStateMapCamera.of(
                    "main",
                    bounds.northeast.latitude(),
                    bounds.southwest.latitude(),
                    bounds.southwest.longitude(),
                    bounds.northeast.longitude(),
                    ContentViewportPoints.of(
                        visibleMapWidth(rightPaddingState, mapView) / density,
                        mapView.height / density,
                    ),
                    state.zoom,
                    state.pitch,
                    state.bearing,
                )
                mainViewModel.reportMainMapCamera(uiCamera)
            }
            // A locked viewport, a moving camera or a caller that did not ask for publishing all
            // leave the content viewport untouched.
            if (shouldPublishViewport && !isMoving && !planetViewModel.isViewportLocked()) {
                // Unlike the main camera, this one carries the state's own padding into the bounds
                // computation.
                val paddedCamera = CameraOptions.Builder()
                    .center(state.center)
                    .zoom(state.zoom)
                    .bearing(state.bearing)
                    .pitch(state.pitch)
                    .padding(state.padding)
                    .build()
                val bounds = visibleCameraBounds(rightPaddingState, mapView, paddedCamera)
                val viewport = ContentViewport.bounds(
                    bounds.northeast.latitude(),
                    bounds.southwest.latitude(),
                    listOf(bounds.southwest.longitude(), bounds.northeast.longitude()),
                    center.longitude(),
                )
                // ContentViewport.bounds may return null, and then nothing is published.
                if (viewport != null) {
                    val mapHeight = mapView.height.toDouble()
                    var adjustedViewport: ContentViewport? = null
                    // Only a valid viewport with a finite, positive map height and finite insets
                    // is adjusted. Otherwise adjustedViewport stays null and nothing is published.
                    if (viewport.isValid && !mapHeight.isInfinite() && !mapHeight.isNaN() && !(mapHeight <= 0.0) &&
                        !topInset.isInfinite() && !topInset.isNaN() && !bottomInset.isInfinite() && !bottomInset.isNaN()
                    ) {
                        // 按上下遮挡区域把纬度范围收缩到可见部分
                        val halfHeight = mapHeight / 2
                        // The top inset is clamped to the upper half of the map, and a negative
                        // bottom inset counts as 0. The visible band's bottom never goes above its
                        // top.
                        val visibleTop = topInset.coerceIn(0.0, halfHeight)
                        var visibleBottom = mapHeight - (if (bottomInset < 0.0) 0.0 else bottomInset)
                        if (visibleBottom < visibleTop) {
                            visibleBottom = visibleTop
                        }
                        val latitudeSpan = viewport.north - viewport.south
                        // Pixels map linearly to latitude. For example, take height 1000, top
                        // inset 100, bottom inset 200, and north 50 with south 40. The band is
                        // 100..800, so its midpoint 450 lies 50 px above the centre, and the
                        // centre latitude is 45 + 50·10/1000 = 45.5.
                        val centerLatitude = (viewport.south + viewport.north) / 2 -
                            ((visibleTop + visibleBottom) / 2 - halfHeight) * latitudeSpan / mapHeight
                        // Continuing the example, 700 px × 10° / 1000 / 2 = 3.5, giving north 49
                        // and south 42. These are the latitudes at pixels 100 and 800.
                        val halfVisibleSpan = (visibleBottom - visibleTop) * latitudeSpan / mapHeight / 2
                        val north = centerLatitude + halfVisibleSpan
                        val south = centerLatitude - halfVisibleSpan
                        // The new latitudes are clamped to the poles, and the copy is kept only if
                        // it is still valid.
                        val candidate = viewport.copy(
                            if (north > 90.0) 90.0 else north,
                            if (south < -90.0) -90.0 else south,
                        )
                        if (candidate.isValid) {
                            adjustedViewport = candidate
                        }
                    }
                    if (adjustedViewport != null) {
                        val density = context.resources.displayMetrics.density.toDouble()
                        // Same band height as above, floored at 0 below. With the example numbers
                        // it is 1000 − 100 − 200 = 700 px.
                        val visibleHeight = mapView.height - topInset.coerceIn(0.0, mapView.height / 2.0) -
                            (if (bottomInset < 0.0) 0.0 else bottomInset)
                        val points = ContentViewportPoints.of(
                            visibleMapWidth(rightPaddingState, mapView) / density,
                            (if (visibleHeight < 0.0) 0.0 else visibleHeight) / density,
                        )
                        planetViewModel.updateContentViewport(adjustedViewport, points)
                    }
                }
            }
        }
    }
}

/** The width of the map left of the right-hand overlay, in px, floored at 0. */
private fun visibleMapWidth(rightPadding: State<Number>, mapView: MapView): Double =
    (mapView.width - rightPadding.value.toDouble()).coerceAtLeast(0.0)

/**
 * The bounds [camera] shows left of the right-hand overlay: the east edge is pulled in by the
 * overlay's share of the map width.
 */
private fun visibleCameraBounds(rightPadding: State<Number>, mapView: MapView, camera: CameraOptions): CoordinateBounds {
    val bounds = mapView.mapboxMap.coordinateBoundsForCamera(camera)
    // The fraction of the width left of the overlay. A width of 1000 with an overlay of 250 gives
    // 0.75; with zero width the bounds are left unchanged.
    val share = if (mapView.width > 0) visibleMapWidth(rightPadding, mapView) / mapView.width else 1.0
    val west = bounds.southwest.longitude()
    // Continuing the example, west −10 and east 10 become west −10 and east −10 + 20 × 0.75 = 5.
    // The latitudes are kept.
    val east = west + (bounds.northeast.longitude() - west) * share
    return CoordinateBounds(bounds.southwest, Point.fromLngLat(east, bounds.northeast.latitude()))
}
