package com.eltatec.ui.component.main.screen

/**
 * Column count, total height and cell centers of the nearby grid layout.
 */
data class NearbyGridPlacement(
    val columns: Int,
    val height: Float,
    val centers: List<Pair<Float, Float>>,
)
