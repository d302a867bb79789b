package com.dalbenex.eltatec.utils

import androidx.compose.ui.graphics.Color

/**
 * Colors and timing helpers of the hopping effect.
 */
object HoppingEffect {

    val red = Color(0.89f, 0.29f, 0.20f)
    val blue = Color(0.24f,0.61f,0.88f)

    /** Total length of the schedule segments for the given number of dots. */
    fun sumSegments(dots: Int): Double {
        // A count of zero or less counts as one dot. One dot gives 3.79, and three dots give 6.76.
        val n = Math.max(dots, 1)
        return Math.max(n - 2, 0) * 1.0 + 1.23 + (if (n > 1) 1.97 else 0.0) + 1.3 + 0.26 + 0.7 + 0.3
    }

    /** Cosine of period [T] damped exponentially by [tau]; zero before x = 0. */
    fun dampedCosine(x: Double, T: Double, tau: Double): Double {
        // Returns 1.0 at x = 0.
        if (x < 0) return 0.0
        return Math.exp(-x / tau) * Math.cos(2 * Math.PI * x / T)
    }
}
