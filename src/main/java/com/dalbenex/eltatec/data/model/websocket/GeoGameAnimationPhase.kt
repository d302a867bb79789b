/*
 * Describes one animation phase and turns elapsed milliseconds into eased progress, finishing at
 * once when the duration is zero or the effect is none.
 */
package com.dalbenex.eltatec.data.model.websocket

import java.io.Serializable

data class GeoGameAnimationPhase(
    val effect: String = "none",
    val durationMs: Int = 0,
    val curve: String = "spring"
) : Serializable {
    /** Eased progress in [0, 1] after [elapsedMs]; any unknown curve is treated as a spring. */
    fun progress(elapsedMs: Long): Double {
        val duration = durationMs.coerceIn(0, 10_000)
        if (duration == 0 || effect == "none") return 1.0
        val value = (elapsedMs.toDouble() / duration).coerceIn(0.0, 1.0)
        // For example, 400 ms of 800 gives value 0.5, which easeInOut maps to 0.5 and the spring
        // curve to about 0.80.
        return when (curve) {
            "linear" -> value
            "easeInOut" -> if (value < 0.5) 4 * value * value * value else 1 - Math.pow(-2 * value + 2, 3.0) / 2
            else -> if (value >= 1.0) 1.0 else (1 - kotlin.math.exp(-6 * value) * (1 + 6 * value)).coerceIn(0.0, 1.0)
        }
    }
}
