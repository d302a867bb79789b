/*
 * Picks which page dots to show: up to 8 consecutive indices centred on currentIndex, shifted so
 * they stay within 0 until pageCount.
 */
package com.dalbenex.eltatec.utils

internal data class PhotoGroupIndicatorWindow(
    val pageCount: Int,
    val currentIndex: Int,
) {
    val visibleRange: IntRange
        get() {
            val count = pageCount.coerceAtLeast(0)
            val size = count.coerceAtMost(PHOTO_GROUP_INDICATOR_MAX_VISIBLE_DOTS)
            // For example, 20 pages at index 19 gives start 15, which is clamped to 12, giving
            // 12..19. Zero or negative pageCount gives an empty range.
            val start = (currentIndex - size / 2)
                .coerceAtLeast(0)
                .coerceAtMost(count - size)
            return start..<start + size
        }

    companion object {
        private const val PHOTO_GROUP_INDICATOR_MAX_VISIBLE_DOTS = 8
    }
}
