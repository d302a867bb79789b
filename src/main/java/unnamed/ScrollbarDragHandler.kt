/*
 * Turns vertical drag deltas on a scrollbar thumb into LazyColumn scrolling. Each event shows the
 * scrollbar, clears the user-scrolling flag and moves the thumb within a travel of two thirds of
 * the box height. It then maps the thumb position to an item index and launches a scroll to it.
 * Reaching either end also scrolls to the first or last item.
 */
package unnamed

import androidx.compose.foundation.layout.BoxWithConstraintsScope
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.input.pointer.PointerInputChange
import androidx.compose.ui.input.pointer.PointerInputScope
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

class ScrollbarDragHandler(
    val scope: CoroutineScope,
    val scrollbarVisible: MutableState<Boolean>,
    val isUserScrollingLazyColumn: MutableState<Boolean>,
    val thumbOffset: MutableState<Float>,
    val pointerScope: PointerInputScope,
    val boxScope: BoxWithConstraintsScope,
    val listScope: CoroutineScope,
    val listState: LazyListState,
    val items: List<*>
) : Function2<PointerInputChange, Offset, Unit> {
    override fun invoke(pointerInputChange: PointerInputChange, offset: Offset) {
        // Consuming the change keeps other pointer handlers from reacting to the same drag.
        pointerInputChange.consume()

        showScrollbar(scope, scrollbarVisible)
        isUserScrollingLazyColumn.value = false

        if (offset.y > 0) {
            // The limit is the height minus a third, so 900 px gives 600 px; at or past it the
            // thumb is clamped and the list jumps to its last item.
            if (thumbOffset.value >= with(pointerScope) { boxScope.maxHeight.toPx() } - (with(pointerScope) { boxScope.maxHeight.toPx() } / 3f)) {
                thumbOffset.value =
                    with(pointerScope) { boxScope.maxHeight.toPx() } - (with(pointerScope) { boxScope.maxHeight.toPx() } / 3f)
                listScope.launch {
                    scrollToLastItem(listState, items)
                }
            } else thumbOffset.value += offset.y
        } else {
            if (thumbOffset.value <= 0f) {
                thumbOffset.value = 0f
                listScope.launch {
                    scrollToFirstItem(listState)
                }
            } else thumbOffset.value += offset.y
        }

        // This is the thumb position as a percentage of its travel, so 300 px of 600 px gives 50.
        val scrollerFactor =
            100 * thumbOffset.value / (with(pointerScope) { boxScope.maxHeight.toPx() } - (with(pointerScope) {
                boxScope.maxHeight.toPx()
            } / 3f))
        val itemsBeforeLastVisibleItem = listState.layoutInfo.visibleItemsInfo.size - 2
        // For example, 5 visible items and lastIndex 49 give 50 * (49 - 3) = 2300, which becomes
        // index 23.
        val itemsBeforeScroller = scrollerFactor * (items.lastIndex - itemsBeforeLastVisibleItem)
        val finalItemIndex = (itemsBeforeScroller / 100).toInt()

        listScope.launch {
            scrollToIndexIfPositive(finalItemIndex, listState)
        }
    }

}
