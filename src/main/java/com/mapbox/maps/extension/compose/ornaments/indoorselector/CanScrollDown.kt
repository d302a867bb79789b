/*
 * Tells whether a lazy list still has content below its viewport, either more items after the last
 * visible one or that item's own overflow.
 */
package com.mapbox.maps.extension.compose.ornaments.indoorselector

import androidx.compose.foundation.lazy.LazyListState

internal class CanScrollDown(private val listState: LazyListState) : () -> Boolean {
  override fun invoke(): Boolean {
    val layoutInfo = listState.layoutInfo
    // An empty layout means nothing to scroll.
    val offset = layoutInfo.visibleItemsInfo.lastOrNull() ?: return false

    val canScrollForward = offset.index < layoutInfo.totalItemsCount - 1

    // Item end still lies more than 5 px past the viewport end
    val hasMoreToScrollInsideItem =
      offset.offset + offset.size - layoutInfo.viewportEndOffset > 5

    return canScrollForward || hasMoreToScrollInsideItem
  }
}
