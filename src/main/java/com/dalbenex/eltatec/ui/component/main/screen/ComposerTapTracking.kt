/*
 * Keeps a tap state current from a pointer loop that reads events in the initial pass without
 * consuming them, so children still receive each press.
 */
package com.dalbenex.eltatec.ui.component.main.screen

import androidx.compose.runtime.MutableState
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.input.pointer.AwaitPointerEventScope
import androidx.compose.ui.input.pointer.PointerEventPass

/** Records the position of every new press, observed in the initial pass. */
internal suspend fun AwaitPointerEventScope.trackComposerTap(lastComposerTap: MutableState<Offset?>) {
    while (true) {
        val event = awaitPointerEvent(pass = PointerEventPass.Initial)
        // Only the first new press in an event is kept; moves and releases leave the value
        // unchanged.
        event.changes.firstOrNull { change ->
            change.pressed && !change.previousPressed
        }?.let { change ->
            lastComposerTap.value = change.position
        }
    }
}
