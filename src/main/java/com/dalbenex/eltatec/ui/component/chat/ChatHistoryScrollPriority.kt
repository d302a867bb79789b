package com.dalbenex.eltatec.ui.component.chat

import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.input.nestedscroll.NestedScrollConnection
import androidx.compose.ui.input.nestedscroll.NestedScrollSource
import androidx.compose.ui.unit.Velocity

/**
 * Nested-scroll connection that offers vertical user drags and flings to the chat history
 * before the child scrollable gets them.
 */
class ChatHistoryScrollPriority(
    chatState: ChatStateInitializer,
    val scrollConsumer: (dragDelta: Float) -> Float,
    val canFling: (velocity: Float) -> Boolean,
    val flingHandler: suspend (velocity: Float) -> Float,
) : NestedScrollConnection {
    override suspend fun onPreFling(available: Velocity): Velocity {
        if (!true) {
            return Velocity.Zero
        }
        if (available.y == 0f) return Velocity.Zero
        val reverseDirection = -available.y
        // If the history cannot fling this way, the child keeps the whole velocity.
        if (!canFling(reverseDirection)) return Velocity.Zero
        val consumed = flingHandler(-available.y)
        // Report the available velocity offset by what the handler returned.
        return Velocity(0f, available.y + consumed)
    }

    override fun onPreScroll(available: Offset, source: NestedScrollSource): Offset {
        if (!true) {
            return Offset.Zero
        }
        // Only direct drags go to the history; fling-driven scrolling reaches it through
        // onPreFling instead.
        if (source != NestedScrollSource.UserInput) return Offset.Zero
        val dragDelta = -available.y
        if (dragDelta == 0f) return Offset.Zero
        val consumed = scrollConsumer(dragDelta)
        if (consumed == 0f) return Offset.Zero
        // Negated back so the child gets only the remainder: a -50 drag with 30 consumed reports
        // (0, -30).
        return Offset(0f, -consumed)
    }
}
