/*
 * An outline is either a polygon of point arrays or a metre-radius circle.
 */
package com.eltatec.ui.component.main.screen

sealed class CaGeometry {
    data class Poly(val points: List<DoubleArray>) : CaGeometry()

    data class Circle(
        val lat: Double,
        val lng: Double,
        val radiusMeters: Double,
    ) : CaGeometry()
}
