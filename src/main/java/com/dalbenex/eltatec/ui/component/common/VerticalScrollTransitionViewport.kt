/*
 * Holds a measured root rectangle and its top and bottom insets as Compose state, and derives an
 * inset vertical range that is read again whenever any of these change.
 */
package com.dalbenex.eltatec.ui.component.common

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.geometry.Rect

/**
 * 可观测的根坐标视口矩形：[boundsInRoot] 为测量矩形扣除上下内边距后的竖向区间。
 */
class VerticalScrollTransitionViewport {
    internal var measuredBoundsInRoot by mutableStateOf(Rect.Zero)

    internal var topInsetPx by mutableStateOf(0f)
    internal var bottomInsetPx by mutableStateOf(0f)

    /** 上下边各自收缩，且收缩后 top 不超过原 bottom、bottom 不低于 top。 */
    internal val boundsInRoot: Rect
        get() {
            val bounds = measuredBoundsInRoot
            val top = (bounds.top + topInsetPx).coerceAtMost(bounds.bottom)
            // For example, top 100, bottom 300 and insets 150 and 120 give top 250, and bottom is
            // raised from 180 to 250, so the range is empty but not inverted. The left and right
            // edges stay as measured.
            val bottom = (bounds.bottom - bottomInsetPx).coerceAtLeast(top)
            return bounds.copy(top = top, bottom = bottom)
        }
}
