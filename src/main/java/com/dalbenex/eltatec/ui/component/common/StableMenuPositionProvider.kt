/*
 * Places a popup menu below its anchor, or above it when the lower placement would pass the bottom
 * bound, keeping it margin pixels inside the window. The offset is cached per anchor rectangle, so
 * layout passes with an unchanged anchor reuse it. Clamping is still reapplied on every call, in
 * case the window or popup size changed.
 */
package com.dalbenex.eltatec.ui.component.common

import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.IntSize
import androidx.compose.ui.unit.LayoutDirection
import androidx.compose.ui.window.PopupPositionProvider

class StableMenuPositionProvider(
    private val offsetX: Int,
    private val offsetY: Int,
    private val margin: Int
) : PopupPositionProvider {
    private var lastAnchorBounds: androidx.compose.ui.unit.IntRect? = null
    private var cachedOffset: IntOffset? = null

    override fun calculatePosition(
        anchorBounds: androidx.compose.ui.unit.IntRect,
        windowSize: IntSize,
        layoutDirection: LayoutDirection,
        popupContentSize: IntSize,
    ): IntOffset {
        val minX = margin
        // coerceAtLeast keeps each range non-empty when the popup is larger than the window minus
        // margins, so coerceIn cannot throw; the popup then pins at the margin.
        val maxX = (windowSize.width - popupContentSize.width - margin).coerceAtLeast(minX)
        val minY = margin
        val maxY = (windowSize.height - popupContentSize.height - margin).coerceAtLeast(minY)

        // 只有当锚点位置发生变化时才重新计算偏移量，否则使用缓存的偏移量
        if (lastAnchorBounds != anchorBounds || cachedOffset == null) {
            lastAnchorBounds = anchorBounds
            
            var primaryX =
                if (layoutDirection == LayoutDirection.Ltr) {
                    anchorBounds.left + offsetX
                } else {
                    // In right-to-left layouts, right edges align and offsetX moves the popup
                    // leftward.
                    anchorBounds.right - popupContentSize.width - offsetX
                }
            val primaryY = anchorBounds.bottom + offsetY
            val fallbackY = anchorBounds.top - popupContentSize.height - offsetY
            // The upper position is not itself checked; clamping fixes it. An anchor top of 500
            // with a 300-high popup and offsetY 8 gives 192.
            val resolvedY = if (primaryY > maxY) fallbackY else primaryY

            cachedOffset = IntOffset(
                primaryX.coerceIn(minX, maxX),
                resolvedY.coerceIn(minY, maxY)
            )
        }

        // 每次都应用夹紧逻辑，确保弹窗不会超出屏幕范围
        return IntOffset(
            x = cachedOffset!!.x.coerceIn(minX, maxX),
            y = cachedOffset!!.y.coerceIn(minY, maxY)
        )
    }
}
