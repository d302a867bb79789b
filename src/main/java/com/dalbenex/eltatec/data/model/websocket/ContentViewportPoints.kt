/*
 * Rounds width and height to whole points and accepts a pair only when both fall in 1 to 32768.
 */
package com.dalbenex.eltatec.data.model.websocket

import java.io.Serializable

data class ContentViewportPoints(
    val width: Double,
    val height: Double,
) : Serializable {

    companion object {
        fun of(width: Double, height: Double): ContentViewportPoints? {
            val roundedWidth = Math.round(width).toDouble()
            val roundedHeight = Math.round(height).toDouble()
            // NaN rounds to 0, as does 0.4, so both give null.
            return if (roundedWidth in 1.0..32768.0 && roundedHeight in 1.0..32768.0) {
                ContentViewportPoints(roundedWidth, roundedHeight)
            } else {
                null
            }
        }
    }
}
