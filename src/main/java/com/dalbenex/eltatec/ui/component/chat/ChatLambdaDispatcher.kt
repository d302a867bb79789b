/*
 * Acts as one callback whose behaviour depends on a selector index, casting the stored target to
 * the matching type. Index 0 tells whether a pending delivery entry is expired. Index 1 builds a
 * dispose handle for the chat view model. Index 2 sets layer alpha from the hidden flag. Any other
 * index forwards a quote to a callback.
 */
package com.dalbenex.eltatec.ui.component.chat

import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.ui.graphics.GraphicsLayerScope
import com.dalbenex.eltatec.data.model.UnifiedContentQuote

class ChatLambdaDispatcher(
    private val target: Any,          // ChatDeliveryQueue / ChatViewModel / ChatPresentation / quote callback
    private val selector: Int,        // lambda identity index
) : Function1<Any?, Any?> {
    override fun invoke(p1: Any?): Any? {
        when (selector) {
            0 -> {
                val queue = target as ChatDeliveryQueue
                val map = p1 as Map.Entry<*, *>
                val pending = map.value as ChatDeliveryQueue.Pending
                val now = queue.clock()
                // Pending entries expire after 23 hours.
                return now - pending.createdAt >= 82_800_000L
            }
            1 -> {
                val viewModel = target as ChatViewModel
                // Returns a result whose dispose disposes the view model.
                return ChatScreenLambda51OnDispose(viewModel)
            }
            2 -> {
                val presentation = target as ChatPresentation
                val it = p1 as GraphicsLayerScope
                // Hiding works through alpha only, so the layer still takes its space in layout.
                it.alpha = if (presentation.hidden.value) 0f else 1f
                return Unit
            }
            else -> {
                val action = target as (UnifiedContentQuote) -> Unit
                val quote = p1 as UnifiedContentQuote
                // Returns whatever the callback returns.
                return action(quote)
            }
        }
    }
}

/**
 * Leaving the chat screen disposes the chat view model's screen state.
 */
class ChatScreenLambda51OnDispose(private val viewModel: ChatViewModel) : DisposableEffectResult {
    override fun dispose() {
        viewModel.dispose()
    }
}
