/*
 * Suspends until the message's list item is at least slightly inside the viewport, then removes
 * its arrival entry from the conversation's map. When there is no arrival or it is not active,
 * nothing happens.
 */
package com.dalbenex.eltatec.ui.component.chat

import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.snapshotFlow

import com.dalbenex.eltatec.data.model.Message

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.first

internal class ArrivalFadeOut(
  private val arrival: ChatMessageArrival?,
  private val arrivalActive: Boolean,
  private val chatViewModel: ChatViewModel,
  private val messageCode: String,
  private val state: LazyListState,
  private val message: Message
) : suspend (CoroutineScope) -> Unit {
  override suspend fun invoke(scope: CoroutineScope) {
    if (arrival != null && arrivalActive) {
      // 1) 메시지가 뷰포트에 보일 때까지 대기
      val layoutSnapshot = snapshotFlow(MessageVisibleCheck(state, message))
      layoutSnapshot.first(VisiblePredicate())
      // 2) 이 메시지의 도착 항목이 아직 같은 객체일 때만 제거한다.
      val arrivals = chatViewModel.conversation.messageArrivals
      // The identity check means that if a newer arrival was stored under the same code during the
      // wait, it is left in place.
      if (arrivals[messageCode] === arrival) {
        arrivals.remove(messageCode)
      }
    }
  }
}
