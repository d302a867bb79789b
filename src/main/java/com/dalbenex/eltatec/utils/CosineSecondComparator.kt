package com.dalbenex.eltatec.utils

import kotlin.comparisons.compareValues
import kotlin.math.cos

/**
 * Orders pairs by the cosine of their second value.
 */
class CosineSecondComparator : Comparator<Pair<Double, Double>> {
    override fun compare(
        first: Pair<Double, Double>,
        second: Pair<Double, Double>
    ): Int {
        // Cosine is even and repeats every 2π, so θ, -θ and θ+2π compare equal; first values are
        // ignored.
        return compareValues(
            cos(first.second),
            cos(second.second)
        )
    }
}
