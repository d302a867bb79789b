package com.eltatec.ui.component.main.screen

import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.MutableState
import com.dalbenex.eltatec.EltaTecApplication
import com.dalbenex.eltatec.ui.component.main.PlanetViewModel

/**
 * Runs when the map leaves composition; it clears view-model flags, layer controllers and the
 * connector's map.
 */
internal class MapViewDisposer(
    private val model: PlanetViewModel,
    private val shapeController: ExperienceShapeLayerController,
    private val modelController: ExperienceModelLayerController,
    private val connectorController: SeriesConnectorLayerController,
    private val locationState: MutableState<String?>,
) : DisposableEffectResult {
    override fun dispose() {
        // Stop dispatching map requests once the map leaves the composition.
        model.mapRequestDispatchEnabled = false

        // Close location sharing only when the stored code is the one
        // currently being shared.
        locationState.value?.takeIf {
            // A null stored code skips this block, so sharing stays open when nothing was stored.
            EltaTecApplication.locationSharingToCode == it
        }?.let {
            model.userLocationShareOpen = false
            model.locationSharingActive.value = false
        }

        // Detach the layer controllers from the map.
        shapeController.attachMap(null)
        modelController.setMap(null)

        // Drop the connector controller's map reference and reset its cached value.
        if (connectorController.mapboxMap == null) return
        connectorController.mapboxMap = null
        // NaN marks the cached value as unset; NaN never equals itself, so no comparison matches
        // it.
        connectorController.lastZoom = Double.NaN
    }
}
