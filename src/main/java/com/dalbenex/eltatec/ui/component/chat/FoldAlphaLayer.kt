/*
 * Sets a message's layer alpha. If fold.hasOtherKey matches its stable key, the alpha takes the
 * current value of fold.others; otherwise it is fully opaque at 1.
 */
package com.dalbenex.eltatec.ui.component.chat

import androidx.compose.ui.graphics.GraphicsLayerScope

import com.dalbenex.eltatec.data.model.Message

internal class FoldAlphaLayer(
  private val fold: ChatFold,
  private val message: Message
) : (GraphicsLayerScope) -> Unit {
  override fun invoke(obj: GraphicsLayerScope) {
    val messageStableKey = message.stableKey
    val alpha = if (fold.hasOtherKey(messageStableKey)) fold.others.value else 1f
    obj.alpha = alpha
  }
}
