package com.dalbenex.eltatec.ui.component.main.screen.characters

import kotlin.math.sqrt

internal object CharacterVisibility {
    /**
     * For axis 0 and 1 and each sign, builds the plane (row 3 + sign * row axis) of the column-major
     * matrix [planes] and normalizes it by its xyz length.
     */
    fun normalizedAxes(planes: FloatArray): ArrayList<FloatArray> {
        val result = ArrayList<FloatArray>()
        // Yields four planes in the order +x, -x, +y, -y. Near and far planes are not built.
        for (axis in 0..1) {
            for (sign in listOf(1f, -1f)) {
                val vector = FloatArray(4) { planes[it * 4 + 3] + sign * planes[it * 4 + axis] }
                val length = sqrt(vector[2] * vector[2] + (vector[1] * vector[1] + vector[0] * vector[0]))
                    .coerceAtLeast(1.1920929E-7f)
                result.add(FloatArray(4) { vector[it] / length })
            }
        }
        return result
    }
}
