/*
 * Tells whether a lazy list can scroll back toward its start, using only the first visible item's
 * index and scroll offset from the list state.
 */
package com.mapbox.maps.extension.compose.ornaments.indoorselector

import androidx.compose.foundation.lazy.LazyListState

internal class CanScrollUp(private val listState: LazyListState) : () -> Boolean {
    override fun invoke(): Boolean {

        val canScrollBackward = listState.firstVisibleItemIndex > 0
        // First item scrolled more than 5 px out of view
        val hasMoreToScrollInsideItem =
            listState.firstVisibleItemScrollOffset > 5
        return canScrollBackward || hasMoreToScrollInsideItem
    }
}
