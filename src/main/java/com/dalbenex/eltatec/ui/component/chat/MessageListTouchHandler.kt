package com.dalbenex.eltatec.ui.component.chat

import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.runtime.MutableState
import androidx.compose.ui.input.pointer.PointerInputEventHandler
import androidx.compose.ui.input.pointer.PointerInputScope

/**
 * 메시지 리스트의 제스처마다 [ListTouchTracker]로 터치 상태를 추적하고,
 * 입력 처리가 끝나면 터치 상태를 해제한다.
 */
internal class MessageListTouchHandler(
  private val isMessageListTouching: MutableState<Boolean>
) : PointerInputEventHandler {
  /**
   * Clears the flag when this handler's coroutine ends, such as on a pointer input reset, whatever
   * state the tracker was in.
   */
  override suspend fun PointerInputScope.invoke() {
    try {
      awaitEachGesture(ListTouchTracker(isMessageListTouching))
    } finally {
      isMessageListTouching.value = false
    }
  }
}
