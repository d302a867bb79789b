/*
 * Turns raw pointer events into pressed and released transitions, and calls back only when the
 * "any pointer pressed" state flips.
 */
package com.eltatec.ui.component.main.screen

import androidx.compose.ui.input.pointer.AwaitPointerEventScope

/**
 * 포인터가 하나라도 눌리거나 모두 떼어질 때마다 [onPagerScrolling] 로 방출.
 */
internal suspend fun AwaitPointerEventScope.trackPagerScrolling(onPagerScrolling: (Boolean) -> Unit) {
  // Starting unpressed means a first release-only event emits nothing. The loop ends only when the
  // enclosing coroutine is cancelled.
  var pressedState = false
  while (true) {
    val event = awaitPointerEvent()
    val nowPressed = event.changes.any { it.pressed }
    if (nowPressed != pressedState) {
      pressedState = nowPressed
      onPagerScrolling(nowPressed)
    }
  }
}
