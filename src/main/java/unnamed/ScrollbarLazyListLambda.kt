/*
 * Wraps a LazyListScope builder so that, each time the list content is built, the shared scrollbar
 * state is updated first and then the wrapped content lambda runs. When no scroll is in progress,
 * it marks the user-scrolling flag, hides the scrollbar and records the first visible index.
 * During a scroll with that flag set, it shows the scrollbar and sets scrollbarProgress from the
 * visible range, the stored index and the track height. All these values live in MutableStates
 * shared with the caller.
 */
package unnamed

import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope

class ScrollbarLazyListLambda(
  val listState: LazyListState,
  val isUserScrollingLazyColumn: MutableState<Boolean>,
  val dragScope: CoroutineScope,
  val scrollbarVisible: MutableState<Boolean>,
  val lastIndex: MutableState<Int>,
  val heightInPixels: MutableState<Float>,
  val scrollbarProgress: MutableState<Float>,
  val items: List<*>,
  val content: Function1<LazyListScope, Unit>,
) : Function1<LazyListScope, Unit> {

  override fun invoke(lazyListScope: LazyListScope) {
    if (!listState.isScrollInProgress) {
      isUserScrollingLazyColumn.value = true
      hideScrollbar(dragScope, scrollbarVisible)
      if (!listState.layoutInfo.visibleItemsInfo.isEmpty()) {
        // lastIndex is only refreshed while the list is idle, so during a scroll it holds the
        // first visible index from before the scroll.
        lastIndex.value = listState.layoutInfo.visibleItemsInfo.first().index
      }
    } else if (listState.isScrollInProgress && isUserScrollingLazyColumn.value) {
      showScrollbar(dragScope, scrollbarVisible)
      if (heightInPixels.value != 0f) {
        if (lastIndex.value <= listState.layoutInfo.visibleItemsInfo.first().index && listState.layoutInfo.visibleItemsInfo.first().index != 0) {
          if (listState.layoutInfo.visibleItemsInfo.last().index == items.lastIndex) {
            // When the last item is visible, the knob is parked at two thirds of the track. For
            // example, a 900px track gives 600px.
            scrollbarProgress.value = heightInPixels.value - (heightInPixels.value / 3)
          } else {
            scrollbarProgress.value = computeKnobOffset(
                listState,
                items.size,
                heightInPixels
            )
          }
        } else if (listState.layoutInfo.visibleItemsInfo.first().index == 0) {
          scrollbarProgress.value = 0f
        } else {
          scrollbarProgress.value = computeKnobOffset(
              listState,
              items.size,
              heightInPixels
          )
        }
      }
    }
    // The wrapped content runs after the state updates, whichever branch was taken.
    content.invoke(lazyListScope)
  }
}
