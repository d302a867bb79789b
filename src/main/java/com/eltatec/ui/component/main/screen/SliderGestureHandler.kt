package com.eltatec.ui.component.main.screen

import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.foundation.gestures.awaitHorizontalTouchSlopOrCancellation
import androidx.compose.foundation.gestures.horizontalDrag
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.input.pointer.PointerInputEventHandler
import androidx.compose.ui.input.pointer.positionChange
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.dp

/**
 * Drag gesture of the slider knob: a press near the knob starts a horizontal drag; on release
 * the action chosen by [slideActionFor] fires and the knob moves to that edge, otherwise it
 * snaps back to the centre.
 */
internal fun sliderGestureHandler(
    enabled: Boolean,
    density: Density,
    publishEnabled: Boolean,
    travel: Float,
    shownOffset: State<Float>,
    firedEdge: MutableState<Int?>,
    dragging: MutableState<Boolean>,
    offset: MutableFloatState,
    discardAction: State<() -> Boolean>,
    publishAction: State<() -> Boolean>,
    hintCount: MutableIntState,
): PointerInputEventHandler = PointerInputEventHandler {
    awaitEachGesture {
        // Unconsumed is not required, so a press that another handler already consumed can still
        // start a drag.
        val down = awaitFirstDown(requireUnconsumed = false)
        val knobCenter = Offset(size.width / 2f + shownOffset.value, size.height / 2f)
        val knobRegionPx = with(density) { 24.dp.toPx() }
        // Only presses within 24dp of the knob centre start a drag.
        val insideKnob = (down.position - knobCenter).getDistance() <= knobRegionPx
        // Disabled, already-fired or off-knob presses exit unconsumed; a fired edge blocks every
        // later drag.
        if (!enabled || firedEdge.value != null || !insideKnob) return@awaitEachGesture
        dragging.value = true
        down.consume()
        // Stays null unless an action reports success, so the knob recentres.
        var completedDirection: Int? = null
        try {
            val hint =
                awaitHorizontalTouchSlopOrCancellation(down.id) { change, _ ->
                    change.consume()
                }
            if (hint == null) {
                // Below slop: only a released pointer counts as a hint attempt.
                if (currentEvent.changes.none { it.pressed }) hintCount.intValue += 1
            } else {
                // Publishing may use the full travel; otherwise rightward travel is capped at 12dp.
                val dragTravel = if (publishEnabled) travel else minOf(travel, with(density) { 12.dp.toPx() })
                // The first offset comes from the slop-crossing point; with travel 300 and
                // publishing off, rightward stops at 12dp but leftward reaches -300.
                offset.floatValue = (hint.position.x - down.position.x).coerceIn(-travel, dragTravel)
                val completed =
                    horizontalDrag(hint.id) { change ->
                        val distance = change.positionChange().x
                        if (distance != 0f) {
                            change.consume()
                            offset.floatValue = (offset.floatValue + distance).coerceIn(-travel, dragTravel)
                        }
                    }
                // False when the drag is cancelled or taken by another handler; then no action
                // fires and the knob recentres.
                if (completed) {
                    when (slideActionFor(offset.floatValue, travel, enabled, publishEnabled)) {
                        // Each action reports whether it actually fired.
                        ComposerSlideAction.PUBLISH -> if (publishAction.value()) completedDirection = 1
                        ComposerSlideAction.DISCARD -> if (discardAction.value()) completedDirection = -1
                        // No action: snap back.
                        null -> Unit
                    }
                }
            }
        } catch (error: Throwable) {
            // Gesture cancelled: reset the knob and rethrow.
            offset.floatValue = 0f
            dragging.value = false
            throw error
        }
        // With travel 300px, publish leaves the knob at 300, discard at -300, anything else at 0.
        offset.floatValue = completedDirection?.times(travel) ?: 0f
        dragging.value = false
        // Set only when an action fired; any non-null value makes later presses return early.
        completedDirection?.let { firedEdge.value = it }
    }
}
