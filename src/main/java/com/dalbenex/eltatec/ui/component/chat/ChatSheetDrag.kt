/*
 * Turns vertical drags on the chat sheet into scrolling of a lazy history list, or reports them as
 * drags the sheet itself should handle. Each gesture's first down is hit-tested. Outside the
 * history, a native-drag flag is raised (unless the handle was hit) until every pointer lifts.
 * Inside, any running list scroll is stopped. Deltas that ChatSheetDragGesture passes through go
 * first to ChatHistoryScrollPriority, and the remainder goes to nested-scroll parents. When the
 * gesture ends, a fling is launched that the next down cancels.
 */
package com.dalbenex.eltatec.ui.component.chat

import androidx.compose.foundation.gestures.ScrollableDefaults
import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.foundation.gestures.stopScroll
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.input.nestedscroll.NestedScrollConnection
import androidx.compose.ui.input.nestedscroll.NestedScrollDispatcher
import androidx.compose.ui.input.nestedscroll.NestedScrollSource
import androidx.compose.ui.input.nestedscroll.nestedScroll
import androidx.compose.ui.input.pointer.PointerEventPass
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.input.pointer.util.VelocityTracker
import androidx.compose.ui.unit.Velocity
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

/**
 * Handles the chat sheet's vertical drag. Drags that start inside the history are fed to
 * [historyState] through [ChatHistoryScrollPriority] and nested scroll; touches outside the
 * history are reported as native sheet drags unless they hit the panel handle.
 */
@Composable
fun Modifier.chatSheetDrag(
    enabled: Boolean,
    historyState: LazyListState,
    onHistoryTouch: (Boolean) -> Unit,
    onNativeSheetDragTouch: (Boolean) -> Unit,
    panelHandleHit: (Offset) -> Boolean = { false },
    isHistoryHit: (Offset) -> Boolean,
): Modifier {
    // These reads let the pointerInput coroutine, which restarts only when enabled changes, always
    // call the latest callbacks.
    val hitTest by rememberUpdatedState(isHistoryHit)
    val panelHandleHit by rememberUpdatedState(panelHandleHit)
    val reportHistoryTouch by rememberUpdatedState(onHistoryTouch)
    val reportNativeDrag by rememberUpdatedState(onNativeSheetDragTouch)
    val dispatcher = remember { NestedScrollDispatcher() }
    // This connection overrides nothing, so it consumes nothing. The node mainly dispatches its
    // own deltas upward.
    val connection = remember { object : NestedScrollConnection {} }
    val scope = rememberCoroutineScope()
    val flingBehavior = ScrollableDefaults.flingBehavior()
    // Holds the last fling launched, so that a new down can cancel it.
    var releaseJob by remember { mutableStateOf<Job?>(null) }
    // Keyed on the list and fling behavior, so the lambdas never capture a stale state.
    val priority = remember(historyState, flingBehavior) {
        ChatHistoryScrollPriority(
            ChatStateInitializer(6),
            { historyState.dispatchRawDelta(it) },
            { v -> if (v < 0f) historyState.canScrollBackward else historyState.canScrollForward },
            { velocity ->
                var remaining = velocity
                // The fling runs inside the list's scroll scope, so it behaves like any other
                // scroll of that list. Whatever velocity performFling leaves unused is returned.
                historyState.scroll {
                    with(flingBehavior) {
                        remaining = performFling(velocity)
                    }
                }
                remaining
            }
        )
    }

    return this
        .nestedScroll(connection, dispatcher)
        .pointerInput(enabled) {
            // When disabled, the block returns at once and no gestures are read.
            if (!enabled) return@pointerInput
            awaitEachGesture {
                // Reading the Initial pass with requireUnconsumed false catches the down before
                // children can consume it.
                val down = awaitFirstDown(requireUnconsumed = false, pass = PointerEventPass.Initial)
                // A new touch stops momentum left over from the previous gesture.
                releaseJob?.cancel()
                val startedInsideHistory = hitTest(down.position)
                reportHistoryTouch(startedInsideHistory)

                if (!startedInsideHistory) {
                    // Outside the history the native sheet owns the drag, except on the panel handle.
                    reportNativeDrag(!panelHandleHit(down.position))
                    try {
                        // The finally block clears the flag even if the gesture is cancelled.
                        while (awaitPointerEvent(PointerEventPass.Initial).changes.any { it.pressed }) {
                            // Wait until every pointer is lifted.
                        }
                    } finally {
                        reportNativeDrag(false)
                    }
                    return@awaitEachGesture
                }

                reportNativeDrag(false)
                // stopScroll suspends, so it is launched rather than awaited inside the gesture.
                scope.launch { historyState.stopScroll() }
                // Here startedInsideHistory is always true.
                val gesture = ChatSheetDragGesture(viewConfiguration.touchSlop, startedInsideHistory)
                val tracker = VelocityTracker()
                var position = down.position
                // Velocity samples start at the down, and each later position is the running sum
                // of deltas.
                tracker.addPosition(down.uptimeMillis, position)
                var released = false

                try {
                    while (true) {
                        val event = awaitPointerEvent(PointerEventPass.Initial)
                        // If the first pointer's change is absent, the loop ends with released
                        // still false.
                        val change = event.changes.firstOrNull { it.id == down.id } ?: break
                        val delta = change.position - change.previousPosition
                        position += delta
                        tracker.addPosition(change.uptimeMillis, position)

                        if (!change.pressed) {
                            released = true
                            // The up is consumed only after a drag has started, so a tap still
                            // reaches children.
                            if (gesture.dragging) change.consume()
                            break
                        }
                        // A second finger ends the history drag without a fling.
                        if (event.changes.count { it.pressed } > 1) break

                        // A null result skips the event without consuming it.
                        val dy = gesture.onDrag(delta) ?: continue
                        change.consume()
                        val available = Offset(0f, dy)
                        // The priority consumes first, and parents get the leftover. For example,
                        // with dy -30 and -10 consumed, -20 is posted.
                        val consumed = priority.onPreScroll(available, NestedScrollSource.UserInput)
                        dispatcher.dispatchPostScroll(consumed, available - consumed, NestedScrollSource.UserInput)
                    }
                } finally {
                    // Clears the history flag on every exit path, including cancellation.
                    reportHistoryTouch(false)
                    if (gesture.dragging) {
                        // Only a real finger release carries its velocity into the fling.
                        val velocityY = if (released) tracker.calculateVelocity().y else 0f
                        // The fling is launched in the composition scope so it outlives the
                        // gesture and can be cancelled at the next down.
                        releaseJob = scope.launch {
                            val velocity = Velocity(0f, velocityY)
                            val consumed = priority.onPreFling(velocity)
                            dispatcher.dispatchPostFling(consumed, velocity - consumed)
                        }
                    }
                }
            }
        }
}
