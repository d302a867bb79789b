/*
 * Turns each drag event on the chat bottom panel into a collapse progress between 0 and 1 and
 * snaps the panel's progress state to it. The drag is measured from where the panel started: fully
 * collapsed is 1 and expanded is 0. Distance dragged past either end becomes a damped overscroll
 * value. A haptic tick fires each time the progress crosses the halfway point.
 */
package com.dalbenex.eltatec.ui.component.chat

import android.view.HapticFeedbackConstants
import android.view.View
import androidx.compose.ui.input.pointer.PointerInputChange
import androidx.compose.ui.input.pointer.PointerInputScope
import androidx.compose.ui.input.pointer.util.VelocityTracker
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import kotlin.jvm.internal.Ref

class ChatBottomPanelDragHandler(
    private val velocityTracker: VelocityTracker,
    private val dragOffset: Ref.FloatRef,
    private val panelCollapse: ChatBottomPanelCollapse,
    private val dragRange: Float,
    private val hapticView: View,
    private val coroutineScope: CoroutineScope,
    private val pointerInputScope: PointerInputScope,
) : (PointerInputChange, Float) -> Unit {

    override operator fun invoke(change: PointerInputChange, dragAmount: Float) {
        change.consume()
        velocityTracker.addPosition(change.uptimeMillis, change.position)

        // The offset is the running total for the whole drag, not just this event, so progress is
        // always recomputed from the starting state.
        dragOffset.element += dragAmount
        val baseProgress = if (panelCollapse.isCollapsed) 1f else 0f
        // Example: collapsed panel, total offset -150px, range 300px gives 1 + (-0.5) = 0.5.
        val nextProgress = (baseProgress + dragOffset.element / dragRange).coerceIn(0f, 1f)

        // The product is negative only when the new and current progress lie on opposite sides of
        // 0.5; landing exactly on 0.5 gives zero and no tick.
        if ((nextProgress - 0.5f) * (panelCollapse.progress.value - 0.5f) < 0f) {
            panelCollapse.midpointCrossings++
            hapticView.performHapticFeedback(HapticFeedbackConstants.CLOCK_TICK)
        }

        // snapTo suspends, so it runs in a coroutine; the check above reads the progress from
        // before this snap.
        coroutineScope.launch {
            panelCollapse.progress.snapTo(nextProgress)
        }

        with(pointerInputScope) {
            // Apply drag resistance to the distance dragged beyond the clamped progress.
            val overscroll = (baseProgress + dragOffset.element / dragRange - nextProgress) * dragRange
            val maxOverscroll = 24.dp.toPx()
            // Example: expanded panel, offset -60px, range 300px gives raw -0.2, clamped to 0, so
            // overscroll is -60px; if 24dp is 60px this becomes -60 / (1 + 1) = -30px, and larger
            // drags approach but never reach ±24dp.
            panelCollapse.overscroll = overscroll / (1 + kotlin.math.abs(overscroll) / maxOverscroll)
        }
    }
}
