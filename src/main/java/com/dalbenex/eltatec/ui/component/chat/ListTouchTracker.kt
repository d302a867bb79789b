package com.dalbenex.eltatec.ui.component.chat

import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.runtime.MutableState
import androidx.compose.ui.input.pointer.AwaitPointerEventScope
import androidx.compose.ui.input.pointer.PointerEventPass

/**
 * 제스처 하나 동안 메시지 리스트가 눌려 있는지 추적한다.
 *
 * 첫 down 이후 모든 포인터가 떼어질 때까지 `isMessageListTouching`을 true로 유지하고,
 * 끝나거나 취소되면 false로 되돌린다. 이벤트는 `Initial` 패스에서 관찰한다.
 */
internal fun ListTouchTracker(
  isMessageListTouching: MutableState<Boolean>
): suspend AwaitPointerEventScope.() -> Unit = {
  awaitFirstDown(requireUnconsumed = false, pass = PointerEventPass.Initial)
  try {
    isMessageListTouching.value = true
    // Loops until no pointer is pressed, so a second finger keeps the flag true until every finger
    // lifts.
    do {
      val ev = awaitPointerEvent(PointerEventPass.Initial)
    } while (ev.changes.any { it.pressed })
  } finally {
    // Also runs on cancellation, so an aborted gesture never leaves the flag set.
    isMessageListTouching.value = false
  }
}
