package com.eltatec.ui.component.main.screen

/** Route payload naming a planet series and its member codes. */
data class PlanetSeriesRoute(
    val seriesCode: String,
    val members: List<String>
)
