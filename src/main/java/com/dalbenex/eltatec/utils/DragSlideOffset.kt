/*
 * Moves the slider thumb by a drag delta while keeping it on the track.
 */
package com.dalbenex.eltatec.utils

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.ui.geometry.Offset

internal suspend fun dragSlideOffset(
    offsetX: Animatable<Float, AnimationVector1D>,
    dragAmount: Offset,
    maxSwipePx: Float,
) {
    // Only the horizontal delta counts; e.g. 90 + 20 with max 100 gives 100.
    val newOffset = (offsetX.value + dragAmount.x).coerceIn(0f, maxSwipePx)
    offsetX.snapTo(newOffset)
}
