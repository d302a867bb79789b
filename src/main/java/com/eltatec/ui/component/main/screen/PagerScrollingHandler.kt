/*
 * Wraps trackPagerScrolling in a pointer-input handler, so pressed and released changes reach
 * onPagerScrolling while the pointer input stays active.
 */
package com.eltatec.ui.component.main.screen

import androidx.compose.ui.input.pointer.PointerInputEventHandler

/** Modifier.pointerInput 에 넘기는 눌림 추적 핸들러. */
private fun pagerScrollingHandler(
  onPagerScrolling: (Boolean) -> Unit,
): PointerInputEventHandler = PointerInputEventHandler {
  awaitPointerEventScope {
    trackPagerScrolling(onPagerScrolling)
  }
}
