package com.eltatec.ui.component.main.screen

import androidx.compose.ui.layout.Placeable

class PlaceableLayerLayout(
    private val placeable: Placeable,
    private val mode: Int,
) : (Placeable.PlacementScope) -> Unit {
    /**
     * Mode 0 places in a layer of its own (the default layer block). Other modes place directly at
     * the origin.
     */
    override fun invoke(scope: Placeable.PlacementScope) = when (mode) {
        0 -> with(scope) { placeable.placeWithLayer(0, 0) }
        else -> with(scope) { placeable.placeRelative(0, 0) }
    }
}
