/*
 * Fills a lazy list with itemsCount items, each drawn by PlanetDatePickPlanetItems with its own
 * index plus the shared sizes, spacing, current index and scroll states.
 */
package com.eltatec.ui.component.main.screen

import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.LazyListState
import com.dalbenex.eltatec.ui.component.common.VerticalScrollTransitionViewport

class LazyRowItemsBuilder(
  private val itemWidth: Float,
  private val itemHeight: Float,
  private val itemSpacing: Float,
  private val itemsCount: Int,
  private val currentIndex: Int,
  private val listState: LazyListState,
  private val verticalScrollState: VerticalScrollTransitionViewport
) : (LazyListScope) -> Unit {
  override fun invoke(scope: LazyListScope) {
    // Every item sees the same captured currentIndex, so a changed selection reaches the items
    // only through a newly built instance.
    scope.items(itemsCount) { index ->
      PlanetDatePickPlanetItems(
        index = index,
        currentIndex = currentIndex,
        itemWidth = itemWidth,
        itemHeight = itemHeight,
        itemSpacing = itemSpacing,
        listState = listState,
        verticalScrollState = verticalScrollState
      )
    }
  }
}
