@file:JvmName("PlanetPostMarkerStateKt")

package com.eltatec.ui.component.main.screen

import kotlin.math.abs

/**
 * 선택되지 않았고, coordinate가 presentedCoordinates 중 하나와 (오차 1e-7 미만으로) 같으면 true.
 */
fun isCoordinatePresented(
    isSelected: Boolean,
    coordinate: Pair<Double, Double>,
    presentedCoordinates: List<Pair<Double, Double>>,
): Boolean {
    if (isSelected) return false
    // Each axis is compared on its own against the 1e-7 tolerance, not as a distance between the
    // points.
    return presentedCoordinates.any { presented ->
        abs(presented.first - coordinate.first) < 0.0000001 &&
            abs(presented.second - coordinate.second) < 0.0000001
    }
}
