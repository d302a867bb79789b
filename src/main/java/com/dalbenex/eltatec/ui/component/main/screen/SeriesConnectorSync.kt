/*
 * Copies the screen's series connector settings into a SeriesConnectorLayerController for a
 * MapView, and triggers a render only when a tracked value has changed. When the content is
 * hidden, the controller is paused and nothing else is touched. Otherwise it is unpaused, bound to
 * the view's map, and given the enabled flag, the connector list, a color and three gap values.
 * The controller's own fields act as the cache that each call compares against, and a NaN lastZoom
 * forces a render.
 */
package com.dalbenex.eltatec.ui.component.main.screen

import androidx.compose.ui.graphics.toArgb
import com.mapbox.maps.MapView
import com.dalbenex.eltatec.ui.component.main.PlanetContentFilter
import com.dalbenex.eltatec.ui.component.main.PlanetViewModel
import com.dalbenex.eltatec.ui.component.theme.SolarPhase
import com.dalbenex.eltatec.ui.component.theme.SolarThemePalettes
import kotlinx.coroutines.CoroutineScope
import com.eltatec.ui.component.main.screen.PlanetSeriesPresentation
import com.eltatec.ui.component.main.screen.SeriesConnectorLayerController

internal class SeriesConnectorSync(
    private val isVisible: Boolean,
    private val seriesConnectorController: SeriesConnectorLayerController,
    private val seriesPresentation: PlanetSeriesPresentation,
    private val viewModel: PlanetViewModel,
    private val isOpenEventMap: Boolean,
    private val solarPhase: SolarPhase,
    private val pinClearance: Double,
    private val avatarClearance: Double,
    private val stickerClearance: Double
) : suspend (CoroutineScope, MapView) -> Unit {

    override suspend fun invoke(scope: CoroutineScope, view: MapView) {
        // Because the call returns right after pausing, the controller keeps its stored settings,
        // and the next visible call compares against them.
        if (!isVisible) {
            seriesConnectorController.paused = true
            return
        }
        val mapboxMap = view.mapboxMap
        // Switching to another map instance resets the cached zoom so the connectors get rendered again
        if (seriesConnectorController.mapboxMap != mapboxMap) {
            seriesConnectorController.mapboxMap = mapboxMap
            seriesConnectorController.lastZoom = Double.NaN
        }
        seriesConnectorController.paused = false
        val connectors = seriesPresentation.connectors
        // Connectors are shown only when the view model does not hide them and this is not the
        // open event map. The view model must also either show them or have its filter set to
        // USER_POSTS.
        val enabled = !viewModel.hidesSeriesConnectors() && !isOpenEventMap &&
            (viewModel.showsSeriesConnectors() || viewModel.contentFilter == PlanetContentFilter.USER_POSTS)
        // DAY and GOLDEN_HOUR use an accent from their palette when one exists and fall back to
        // its golden glow, while every other phase uses its base palette's golden glow. The mask
        // drops the alpha byte so only RGB is left.
        val connectorColor = when (solarPhase) {
            SolarPhase.DAY -> SolarThemePalettes.day.lightAccents?.amber
                ?: SolarThemePalettes.day.goldenGlow
            SolarPhase.GOLDEN_HOUR -> SolarThemePalettes.goldenHour.lightAccents?.coral
                ?: SolarThemePalettes.goldenHour.goldenGlow
            else -> SolarThemePalettes.basePalette(solarPhase).goldenGlow
        }.toArgb() and 0x00FFFFFF
        // For example, an ARGB of 0xFFFFAA00 masks to 0xFFAA00 and formats as "#FFAA00", and the
        // six-digit width zero-pads dark colors.
        val connectorColorHex = String.format("#%06X", connectorColor)

        if (seriesConnectorController.connectorsEnabled != enabled ||
            seriesConnectorController.connectors != connectors ||
            seriesConnectorController.connectorColor != connectorColorHex ||
            seriesConnectorController.defaultGap != pinClearance ||
            seriesConnectorController.endGap != avatarClearance ||
            seriesConnectorController.stickerGap != stickerClearance ||
            seriesConnectorController.lastZoom.isNaN()
        ) {
            seriesConnectorController.defaultGap = pinClearance
            seriesConnectorController.endGap = avatarClearance
            seriesConnectorController.stickerGap = stickerClearance
            seriesConnectorController.connectorsEnabled = enabled
            seriesConnectorController.connectors = connectors
            seriesConnectorController.connectorColor = connectorColorHex
            // render is called only after every field has been assigned, so it sees the complete
            // new configuration.
            seriesConnectorController.render()
        }
    }
}
