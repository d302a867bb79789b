package com.dalbenex.eltatec.ui.component.common

import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.composed
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.input.pointer.PointerEventPass
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.layout.positionInRoot

/**
 * Tracks the single open expansion: opening one for another owner closes the
 * previous one first.
 */
object ExpansionScope {
    class Open(val owner: Any, var bounds: Rect, val close: () -> Unit)
    var current: Open? = null
    fun open(owner: Any, bounds: Rect, close: () -> Unit) {
        // Reopening by the same owner does not call its own close; it only replaces the bounds and
        // callback.
        if (current?.owner != owner) current?.close?.invoke()
        current = Open(owner, bounds, close)
    }
    fun close(owner: Any) {
        // A close from any other owner is ignored, so it cannot clear a newer expansion.
        if (current?.owner == owner) current = null
    }
    fun updateBounds(owner: Any, bounds: Rect) {
        val open = current?.takeIf { it.owner == owner } ?: return
        open.bounds = bounds
    }
}

/*
 * Tracks where this surface sits in the root and, at the start of every gesture, checks the touch
 * against the bounds of the expansion held in ExpansionScope.current. A touch outside those bounds
 * clears that holder, closes the expansion and swallows the rest of the gesture.
 */
/** Closes the currently open expansion when a touch starts outside its bounds. */
fun Modifier.expansionScope(): Modifier = composed {
    // Origin of this surface in root coordinates.
    val origin = remember { mutableStateOf(Offset.Zero) }
    // Pointer positions are local to this node, so the root origin is kept for comparing them with
    // bounds that are in root coordinates.
    onGloballyPositioned { origin.value = it.positionInRoot() }
        .pointerInput(Unit) {
            // Runs at the initial pass before target-layer widgets can consume the touch.
            awaitEachGesture {
                val down = awaitFirstDown(requireUnconsumed = false, pass = PointerEventPass.Initial)
                val scope = ExpansionScope.current ?: return@awaitEachGesture
                // Example: a down at (10, 5) on a surface whose origin is (0, 200) is tested as
                // the point (10, 205).
                val touchInRoot = down.position + origin.value
                if (scope.bounds.contains(touchInRoot)) return@awaitEachGesture
                ExpansionScope.current = null
                scope.close()
                down.consume()
                // Consuming every change until all pointers lift stops the closing tap from also
                // reaching widgets underneath.
                do {
                    val event = awaitPointerEvent(PointerEventPass.Initial)
                    event.changes.forEach { it.consume() }
                } while (event.changes.any { it.pressed })
            }
        }
}
