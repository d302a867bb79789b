package unnamed

import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope

class ScrollbarLazyListLambda(
  val `$listState`: LazyListState,
  val `$scrollbarVisible`: MutableState<Boolean>,
  val `$scrollScope`: CoroutineScope,
  val `$scrollbarAlpha`: MutableState<Boolean>,
  val `$lastIndex`: MutableState<Int>,
  val `$scrollbarProgress`: MutableState<Float>,
  val `$scrollbarPosition`: MutableState<Float>,
  val `$items`: List<*>,
  val `$content`: Function1<LazyListScope, Unit>,
) : Function1<LazyListScope, Unit> {

  override fun invoke(`$this$LazyColumn`: LazyListScope) {
    // At rest, the bar is hidden and the first visible index is recorded as the reference for the
    // next scroll.
    if (!`$listState`.isScrollInProgress) {
      `$scrollbarVisible`.value = true
      hideScrollbar(`$scrollScope`, `$scrollbarAlpha`)
      if (!`$listState`.layoutInfo.visibleItemsInfo.isEmpty()) {
        `$lastIndex`.value = `$listState`.layoutInfo.visibleItemsInfo.first().index
      }
    } else if (`$listState`.isScrollInProgress && `$scrollbarVisible`.value) {
      showScrollbar(`$scrollScope`, `$scrollbarAlpha`)
      if (`$scrollbarProgress`.value != 0f) {
        // This branch covers scrolling forward, or staying in place, while away from the top.
        if (`$lastIndex`.value <= `$listState`.layoutInfo.visibleItemsInfo.first().index && `$listState`.layoutInfo.visibleItemsInfo.first().index != 0) {
          if (`$listState`.layoutInfo.visibleItemsInfo.last().index == `$items`.lastIndex) {
            // When the last item is visible, the position becomes two thirds of progress, so 0.9
            // becomes 0.6.
            `$scrollbarPosition`.value = `$scrollbarProgress`.value - (`$scrollbarProgress`.value / 3)
          } else {
            `$scrollbarPosition`.value = computeKnobOffset(
                `$listState`,
                `$items`.size,
                `$scrollbarProgress`
            )
          }
        } else if (`$listState`.layoutInfo.visibleItemsInfo.first().index == 0) {
          `$scrollbarPosition`.value = 0f
        } else {
          `$scrollbarPosition`.value = computeKnobOffset(
              `$listState`,
              `$items`.size,
              `$scrollbarProgress`
          )
        }
      }
    }
    // The list content is always emitted, whatever the scroll state.
    `$content`.invoke(`$this$LazyColumn`)
  }
}
