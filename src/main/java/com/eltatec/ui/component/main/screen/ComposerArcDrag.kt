/*
 * Tracks one pointer gesture on a dial arc, treating it as either a drag or a tap. A drag turns
 * the angle swept around a fixed center into a change of the shared fractional position and pushes
 * its rounded value through updateTimeValue on every event. A gesture that never strays 8dp from
 * its down point counts as a tap and snaps to the nearest tick within 26dp. Tapping an hour
 * switches to minute mode, while tapping a minute calls finish.
 */
package com.eltatec.ui.component.main.screen

import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.input.pointer.AwaitPointerEventScope
import androidx.compose.ui.unit.dp
import kotlin.math.PI
import kotlin.math.atan2
import kotlin.math.cos
import kotlin.math.roundToInt
import kotlin.math.sin

internal suspend fun AwaitPointerEventScope.handleArcDrag(
    radians: Float,
    reach: Int,
    position: MutableFloatState,
    divisions: Int,
    isHour: MutableState<Boolean>,
    currentHour: State<Int>,
    changeHour: State<(Int) -> Unit>,
    currentMinute: State<Int>,
    changeMinute: State<(Int) -> Unit>,
    finish: State<() -> Unit>
) {
    val down = awaitFirstDown()
    val arcCenter = Offset(80.dp.toPx(), 96.dp.toPx())
    // Angle of the point around the arc center, or null inside the dead zone near the center.
    fun angle(point: Offset): Float? {
        val vector = point - arcCenter
        return if (vector.getDistance() < 32.dp.toPx()) {
            null
        } else {
            atan2(vector.y, vector.x)
        }
    }
    fun tickPosition(value: Int): Offset {
        // Offsetting by the value's distance from the position keeps the current tick at PI/4,
        // below and to the right of the center since screen y grows downward, with every tick on a
        // 166dp radius.
        val theta = radians * (value - position.floatValue) + PI.toFloat() / 4f
        return arcCenter + Offset(
            cos(theta),
            sin(theta)
        ) * 166.dp.toPx()
    }
    // A press inside the dead zone gives null, so no rotation happens until a later event lands
    // outside it.
    var previous = angle(down.position)
    var dragging = false
    var lastPoint = down.position
    while (true) {
        val event = awaitPointerEvent()
        // The loop ends once the original pointer no longer appears in an event.
        val change = event.changes.firstOrNull { candidate ->
            candidate.id == down.id
        } ?: break

        lastPoint = change.position
        // This compares against the down point, not the previous event, so once set, dragging
        // stays true for the rest of the gesture.
        if ((change.position - down.position).getDistance() >= 8.dp.toPx()) {
            dragging = true
        }

        val current = angle(change.position)
        if (dragging && current != null && previous != null) {
            val delta = current - previous!!
            // Wrap the angle difference into (-PI, PI].
            val shortest = atan2(sin(delta), cos(delta))
            // Positive (clockwise on screen) motion lowers the position: with radians 0.1, a 0.05
            // sweep subtracts 0.5.
            position.floatValue -= shortest / radians
            updateTimeValue(
                divisions = divisions,
                isHour = isHour,
                currentHour = currentHour,
                changeHour = changeHour,
                currentMinute = currentMinute,
                changeMinute = changeMinute,
                value = position.floatValue.roundToInt()
            )
        }

        change.consume()
        if (change.pressed.not()) {
            break
        }
        // This runs only after the release check, so each delta compares consecutive events.
        previous = current
    }

    // Without a drag, treat the gesture as a tap on the nearest visible tick.
    if (dragging.not()) {
        val anchor = position.floatValue.roundToInt()
        val min = anchor - reach
        val max = anchor + reach
        // floorMod keeps negative multiples of five, e.g. -5, as valid minute targets.
        val values = (min..max).filter { value ->
            isHour.value || Math.floorMod(value, 5) == 0
        }
        val tapped = values.minByOrNull { value ->
            (tickPosition(value) - lastPoint).getDistance()
        }
        if (tapped != null && (tickPosition(tapped) - lastPoint).getDistance() < 26.dp.toPx()) {
            position.floatValue = tapped.toFloat()
            updateTimeValue(
                divisions = divisions,
                isHour = isHour,
                currentHour = currentHour,
                changeHour = changeHour,
                currentMinute = currentMinute,
                changeMinute = changeMinute,
                value = tapped
            )
            if (isHour.value) {
                isHour.value = false
            } else {
                finish.value.invoke()
            }
        }
    }

    // Rounding snaps a drag that ends between ticks onto a whole value.
    position.floatValue = position.floatValue.roundToInt().toFloat()
}
