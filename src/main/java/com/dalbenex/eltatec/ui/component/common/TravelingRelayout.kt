/*
 * Holds one relayout animation: its start rectangle, delay and request time, and a progress value.
 */
package com.dalbenex.eltatec.ui.component.common

import androidx.compose.animation.core.Animatable
import androidx.compose.ui.geometry.Rect

/** 从 [from] 出发的一次重排动画，[progress] 自 0 开始。 */
internal class TravelingRelayout(
    val from: Rect,
    val delayMillis: Long,
    val requestedAt: Long,
) {
    val progress = Animatable(0f)
}
