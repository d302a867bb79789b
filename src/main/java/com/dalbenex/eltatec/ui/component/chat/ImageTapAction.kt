/*
 * Tap handler that gives the message to onMessage, then calls onIndex with the fixed value 1.
 */
package com.dalbenex.eltatec.ui.component.chat

import com.dalbenex.eltatec.data.model.Message

internal class ImageTapAction(
  private val onMessage: (Message) -> Unit,
  private val message: Message,
  private val onIndex: (Int) -> Unit
) : () -> Unit {
  override fun invoke() {
    onMessage(message)
    onIndex(1)
  }
}
