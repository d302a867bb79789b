package com.dalbenex.eltatec.utils

/** Scales an RGB triple down so that its brightest channel does not exceed 2. */
fun FloatArray.limitHdrPeak() {
    // Throws IllegalArgumentException unless there are exactly three finite values.
    require(size == 3 && all { it.isFinite() })
    val peakBase = 2f
    val currentPeak = maxOf(this[0], this[1], this[2])
    if (currentPeak > peakBase) {
        // Channel ratios are kept: (4, 2, 1) scales by 0.5 to (2, 1, 0.5).
        val scale = peakBase / currentPeak
        for (i in 0..2) {
            this[i] *= scale
        }
    }
}
