/*
 * Estimates scroll position and range for a lazy list whose items are not all measured. Each call
 * records the sizes of the visible items by index. Items never seen are counted at the average of
 * the recorded sizes.
 */
package com.eltatec.ui.component.main.screen

import androidx.compose.foundation.lazy.LazyListState
import kotlin.math.min

internal class StorylineTrackEstimator {
    private val itemSizes = HashMap<Int, Int>()

    private fun averageItemSize(): Float {
        if (itemSizes.isEmpty()) return 0f
        // Example: recorded sizes 100, 120 and 80 give an average of 100.
        return itemSizes.values.sum().toFloat() / itemSizes.size
    }

    // Items never measured so far count with the average measured size.
    private fun totalSizeBefore(index: Int): Float {
        val fallbackSize = averageItemSize()
        var total = 0f
        // Runs in time linear in index on every call. With the sizes above and totalItemsCount 10,
        // the total is 300 + 7 × 100 = 1000.
        for (itemIndex in 0 until index) {
            total += itemSizes[itemIndex]?.toFloat() ?: fallbackSize
        }
        return total
    }

    fun estimateTrack(listState: LazyListState, preferredContainerHeight: Float): StorylineTrack? {
        val layoutInfo = listState.layoutInfo
        val visibleItems = layoutInfo.visibleItemsInfo
        // With nothing visible, there are no sizes to record, so null is returned instead of a
        // track.
        if (visibleItems.isEmpty()) return null
        visibleItems.forEach { itemSizes[it.index] = it.size }

        val viewportHeight = (layoutInfo.viewportEndOffset - layoutInfo.viewportStartOffset).toFloat()
        // A non-positive preference means "use the viewport"; a positive one is capped at the
        // viewport height.
        val container = if (preferredContainerHeight > 0f) {
            min(preferredContainerHeight, viewportHeight)
        } else {
            viewportHeight
        }
        val estimatedContentHeight =
            totalSizeBefore(layoutInfo.totalItemsCount) +
                layoutInfo.beforeContentPadding +
                layoutInfo.afterContentPadding

        return StorylineTrack(
            offset = totalSizeBefore(listState.firstVisibleItemIndex) +
                listState.firstVisibleItemScrollOffset,
            travel = (estimatedContentHeight - viewportHeight).coerceAtLeast(0f),
            container = container,
        )
    }
}
