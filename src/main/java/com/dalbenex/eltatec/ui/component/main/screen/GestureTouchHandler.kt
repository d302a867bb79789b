/*
 * Marks one touch owner active on a SquareScrollWorkGate for each gesture. The owner object is
 * created once per pointer-input session. It is switched on at the first down and kept on while
 * any pointer is pressed.
 */
package com.dalbenex.eltatec.ui.component.main.screen

import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.ui.input.pointer.PointerEventPass
import com.eltatec.ui.component.main.screen.SquareScrollWorkGate

    // Keeps the work gate's touch owner active while any pointer stays pressed
    internal class GestureTouchHandler(
        private val workGate: SquareScrollWorkGate
    ) : androidx.compose.ui.input.pointer.PointerInputEventHandler {
        override suspend fun androidx.compose.ui.input.pointer.PointerInputScope.invoke() {
            val touchOwner = Any()
            try {
                awaitEachGesture {
                    // The Initial pass with requireUnconsumed = false sees the down before child
                    // handlers and even if they consume it. Taps on scrolling or clickable
                    // children still count.
                    awaitFirstDown(
                        requireUnconsumed = false,
                        pass = PointerEventPass.Initial
                    )

                    workGate.setOwnerActive(touchOwner, true)
                    try {
                        // The Final pass observes events after other handlers. The loop exits on
                        // the first event in which no pointer is pressed.
                        var event = awaitPointerEvent(PointerEventPass.Final)
                        while (event.changes.any { pointerInputChange -> pointerInputChange.pressed }) {
                            event = awaitPointerEvent(PointerEventPass.Final)
                        }
                    } finally {
                        // This also runs when a single gesture is cancelled, so the owner is
                        // cleared then too.
                        workGate.setOwnerActive(touchOwner, false)
                    }
                }
            } finally {
                // This covers cancellation of the whole handler, when no gesture-level finally may
                // have run yet.
                workGate.setOwnerActive(touchOwner, false)
            }
        }
    }
