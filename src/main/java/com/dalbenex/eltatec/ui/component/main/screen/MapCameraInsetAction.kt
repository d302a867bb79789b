package com.dalbenex.eltatec.ui.component.main.screen

import com.mapbox.maps.CameraOptions
import com.mapbox.maps.EdgeInsets
import com.mapbox.maps.MapView

/**
 * Sets the camera's right padding to [columnInsetPx], the pixel width of the right-anchored column.
 *
 * Only calls `mapboxMap.setCamera` when the right padding actually differs from the current one.
 */
internal suspend fun MapCameraInsetAction(view: MapView, columnInsetPx: Int) {
    val currentPadding = view.mapboxMap.cameraState.padding
    // Only the right edge is compared and replaced. The other edges are copied, e.g. (10, 0, 10,
    // 0) with an inset of 320 becomes (10, 0, 10, 320).
    if (currentPadding.right != columnInsetPx.toDouble()) {
        view.mapboxMap.setCamera(
            CameraOptions.Builder()
                .padding(
                    EdgeInsets(
                        currentPadding.top,
                        currentPadding.left,
                        currentPadding.bottom,
                        columnInsetPx.toDouble(),
                    ),
                )
                .build(),
        )
    }
}
