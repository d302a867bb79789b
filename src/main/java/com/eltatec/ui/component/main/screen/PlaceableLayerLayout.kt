package com.eltatec.ui.component.main.screen

import androidx.compose.ui.layout.Placeable

class PlaceableLayerLayout(
    private val placeable: Placeable,
    private val mode: Int,
) : (Placeable.PlacementScope) -> Unit {
    /**
     * Mode 0 places through the layer block from GraphicsLayerAction(2). Other modes place
     * directly at the origin.
     */
    override fun invoke(scope: Placeable.PlacementScope) = when (mode) {
        0 -> with(scope) { placeable.placeWithLayer(0, 0, layerBlock = GraphicsLayerAction(2)) }
        else -> with(scope) { placeable.placeRelative(0, 0) }
    }
}
