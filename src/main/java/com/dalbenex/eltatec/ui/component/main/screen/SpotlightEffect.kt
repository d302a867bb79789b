/*
 * Drives the map spotlight while the screen is visible and the map is ready. It places the
 * spotlight once, then keeps it updated from camera changes in a child coroutine and from idle
 * events in the current one. When the screen is hidden, the style is not ready or no map view
 * exists, it instead detaches the projector and refreshes the focus. updateSpotlight is the step
 * shared by run and both collectors: it puts the spotlight center in the middle of the map area
 * left after the side column and the top and bottom insets.
 */
package com.dalbenex.eltatec.ui.component.main.screen

import android.content.Context
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import com.mapbox.maps.MapView
import com.mapbox.maps.MapboxExperimental
import com.mapbox.maps.extension.compose.MapState
import com.dalbenex.eltatec.ui.component.main.PlanetViewModel
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import com.eltatec.ui.component.main.screen.MapboxScreenProjector
import com.eltatec.ui.component.main.screen.PlanetSpotlightController

/**
 * 動的 state を private val として持ち、`run()` を [LaunchedEffect] から呼ぶだけの suspend 関数クラス。
 *
 * 表示中かつスタイル準備済みで MapView があるときは、スポットライトを一度更新した上で
 * カメラ変化 ([CameraChangeCollector]) と MapIdle ([MapIdleCollector]) を collect する。
 * そうでないときはスポットライトの projector を外す。
 */
@OptIn(MapboxExperimental::class)
internal class SpotlightEffect(
    private val isVisible: Boolean,
    private val viewModel: PlanetViewModel,
    private val mapState: MapState,
    private val mapViewRef: MutableState<MapView?>,
    private val isMapStyleReady: MutableState<Boolean>,
    private val visibleTopInsetPx: Double,
    private val visibleBottomInsetPx: Double,
    private val spotlightDiameterPx: Double,
    private val currentColumnInsetPx: State<Int>,
    private val context: Context,
) {

    /**
     * The camera collection runs in the passed scope, so its lifetime follows that scope rather
     * than this call, which suspends in the idle collection.
     */
    suspend fun run(scope: CoroutineScope) {
        val spotlightMapView = mapViewRef.value
        // If any of the three is missing, the spotlight loses its projector, and updateFocus is
        // still called after clearing it.
        if (!isVisible || !isMapStyleReady.value || spotlightMapView == null) {
            val controller = viewModel.spotlight
            controller.projector = null
            controller.updateFocus()
            return
        }

        // One projector for this map view is shared by the initial update and both collectors.
        val projector = MapboxScreenProjector(spotlightMapView)
        updateSpotlight(
            spotlightMapView,
            visibleTopInsetPx,
            visibleBottomInsetPx,
            viewModel,
            projector,
            spotlightDiameterPx,
            currentColumnInsetPx,
        )
        // Launched separately because collecting does not return, so the idle collection below
        // could never start after it.
        scope.launch {
            CameraChangeCollector(
                mapState = mapState,
                spotlightMapView = spotlightMapView,
                visibleTopInsetPx = visibleTopInsetPx,
                visibleBottomInsetPx = visibleBottomInsetPx,
                viewModel = viewModel,
                projector = projector,
                spotlightDiameterPx = spotlightDiameterPx,
                currentColumnInsetPx = currentColumnInsetPx,
            ).run()
        }
        mapState.mapIdleEvents.collect(
            MapIdleCollector(
                viewModel = viewModel,
                context = context,
                view = spotlightMapView,
                visibleTopInsetPx = visibleTopInsetPx,
                visibleBottomInsetPx = visibleBottomInsetPx,
                projector = projector,
                spotlightDiameterPx = spotlightDiameterPx,
                currentColumnInsetPx = currentColumnInsetPx,
            )
        )
    }

    companion object {
        /**
         * 地図の表示範囲から中心位置を求め、projector・中心・直径を [PlanetSpotlightController] に設定して更新する。
         */
        fun updateSpotlight(
            view: MapView,
            visibleTopInsetPx: Double,
            visibleBottomInsetPx: Double,
            viewModel: PlanetViewModel,
            projector: PlanetSpotlightController.Projector,
            spotlightDiameterPx: Double,
            currentColumnInsetPx: State<Int>,
        ) {
            // A view that is not laid out yet (width 0) leaves the controller untouched.
            if (view.width > 0) {
                val mapWidth = computeMapWidth(currentColumnInsetPx, view).toDouble()
                val mapHeight = view.height.toDouble()
                // A column inset as wide as the view leaves no map area, so the update is skipped.
                if (mapWidth <= 0.0 || mapHeight <= 0.0) return
                // Example with a map height of 1000: top inset 120 and bottom inset 300 give 120
                // and 700, so centerY is 410. A top inset of 700 is capped at 500, and a bottom
                // inset of 900 then gives 100, which is raised to 500, so centerY is 500.
                val visibleTop = visibleTopInsetPx.coerceIn(0.0, mapHeight / 2.0)
                var visibleBottom = mapHeight - visibleBottomInsetPx
                // 下端が上端より上にならないようクランプする
                if (visibleBottom < visibleTop) {
                    visibleBottom = visibleTop
                }
                val controller = viewModel.spotlight
                controller.projector = projector
                // Example: a 1080 px view with a 360 px column leaves 720 px of map, so centerX is
                // 360.
                controller.centerX = mapWidth / 2.0
                controller.centerY = (visibleTop + visibleBottom) / 2.0
                controller.radius = spotlightDiameterPx / 2.0
                // Called only after all four fields are set, so the focus is computed from one
                // consistent set of values.
                controller.updateFocus()
            }
        }
    }
}

/** Width of the map left beside the side column: the view's width less the column inset. */
private fun computeMapWidth(currentColumnInsetPx: State<Int>, view: MapView): Int =
    view.width - currentColumnInsetPx.value
