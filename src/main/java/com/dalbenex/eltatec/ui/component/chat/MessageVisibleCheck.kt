/*
 * Reports whether the message's item overlaps the viewport by at least 0.01, read from
 * LazyListState.layoutInfo. Because layoutInfo is state, a snapshotFlow over this check re-emits
 * whenever the layout changes.
 */
package com.dalbenex.eltatec.ui.component.chat

import androidx.compose.foundation.lazy.LazyListState

import com.dalbenex.eltatec.data.model.Message

internal class MessageVisibleCheck(
  private val state: LazyListState,
  private val message: Message
) : () -> Boolean {
  override fun invoke(): Boolean {
    val layout = state.layoutInfo
    // If the item is not among the visible items, the safe call yields null and the elvis returns
    // false.
    val isBottomVisible = layout.visibleItemsInfo
      .firstOrNull { it.key == message.stableKey }
      ?.let { bottom ->
        val top = bottom.offset
        // 아이템이 뷰포트와 겹치는 비율
        val fraction = overlapFraction(
          top = top.toFloat(),
          bottom = (top + bottom.size).toFloat(),
          otherTop = layout.viewportStartOffset.toFloat(),
          otherBottom = layout.viewportEndOffset.toFloat()
        )
        fraction >= 0.01f
      } ?: false
    return isBottomVisible
  }
}
