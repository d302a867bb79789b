/*
 * Backs the composer's time dial and stepped date picker. updateTimeValue takes the hour/minute
 * values and callbacks as State holders, wraps an incoming step into range and calls back only on
 * a real change. ComposerArcTimePicker keeps isHour and position in remembered state and hands the
 * same holders to its semantics, its drag handler and its drawer, so all three read and write one
 * shared state. Switching isHour resets position and restarts the pointer input.
 * ComposerSteppedDatePicker keeps a step index, rebuilds its list of choices for that step and
 * gives each choice's click the step state through DatePickerStepAction.
 */
package com.eltatec.ui.component.main.screen

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.clickable
import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clipToBounds
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp
import com.dalbenex.eltatec.R
import com.dalbenex.eltatec.ui.component.theme.FcSpacing
import java.time.LocalDate

/**
 * Sets the hour (isHour) or the minute to [value] wrapped into 0 until [divisions]; an unchanged
 * value is not sent again.
 */
fun updateTimeValue(
    divisions: Int,
    isHour: MutableState<Boolean>,
    currentHour: State<Int>,
    changeHour: State<(Int) -> Unit>,
    currentMinute: State<Int>,
    changeMinute: State<(Int) -> Unit>,
    value: Int,
) {
    // mod, unlike %, never goes negative: with 24 divisions, -1 becomes 23 and 25 becomes 1, where
    // -1 % 24 would stay -1.
    val wrapped = value.mod(divisions)
    // The caller must derive divisions from the same isHour, 24 for the hour and 60 for the
    // minute, or a minute could wrap at 24.
    if (isHour.value) {
        // The comparison is against the latest hour held in State, so repeated drag steps that
        // land on the same hour do not call back again.
        if (wrapped != currentHour.value) changeHour.value(wrapped)
    } else if (wrapped != currentMinute.value) {
        changeMinute.value(wrapped)
    }
}

/**
 * A dial turned around its corner: first the hour (24 steps), then, after a tapped hour, the
 * minute (60 steps, ticks every 5). A tapped minute ends the pick with [onDismiss].
 */
@Composable
fun ComposerArcTimePicker(
    hour: Int,
    minute: Int,
    onHourChange: (Int) -> Unit,
    onMinuteChange: (Int) -> Unit,
    onDismiss: () -> Unit,
) {
    val isHour = remember { mutableStateOf(true) }
    // Keyed on isHour.value: switching to the minute dial creates a fresh position seeded from
    // minute instead of carrying the hour over.
    val position = remember(isHour.value) { mutableFloatStateOf((if (isHour.value) hour else minute).toFloat()) }
    val divisions = if (isHour.value) 24 else 60
    // These State holders are created once and refreshed on every recomposition, so the semantics
    // and the gesture coroutine, built once, still see the latest values and callbacks.
    val currentHour = rememberUpdatedState(hour)
    val changeHour = rememberUpdatedState(onHourChange)
    val currentMinute = rememberUpdatedState(minute)
    val changeMinute = rememberUpdatedState(onMinuteChange)
    val finish = rememberUpdatedState(onDismiss)
    // radians and reach go to both handleArcDrag and ClockDialDrawer, so the touched and the drawn
    // geometry share one set of values.
    val radians = 0.16f
    val reach = 6
    val title = stringResource(R.string.composer_time_drag_clock)
    Column(modifier = Modifier.fillMaxWidth().padding(FcSpacing.loose)) {
        // The header shows the hour and minute parameters, not position, padded to two digits: 9
        // and 5 give "09:05".
        Text(
            text = "%02d:%02d".format(hour, minute),
            style = MaterialTheme.typography.headlineSmall,
        )
        Canvas(
            modifier = Modifier
                .fillMaxWidth()
                .height(240.dp)
                .clipToBounds()
                .semantics(
                    properties = ProgressToggleSemantics(
                        title,
                        title,
                        hour,
                        minute,
                        divisions,
                        isHour,
                        position,
                        currentHour,
                        changeHour,
                        currentMinute,
                        changeMinute,
                        finish,
                    ),
                )
                .pointerInput(isHour.value) {
                    // awaitEachGesture runs handleArcDrag once per gesture and waits for every
                    // pointer to lift before the next one. The isHour.value key restarts the whole
                    // block when the dial switches.
                    awaitEachGesture {
                        handleArcDrag(radians, reach, position, divisions, isHour, currentHour, changeHour, currentMinute, changeMinute, finish)
                    }
                },
            onDraw = ClockDialDrawer(reach, radians, MaterialTheme.colorScheme.onSurface, divisions, true, position, isHour),
        )
    }
}

/**
 * Picks a date in three steps, year, month, then day (DatePickerStepAction); the day ends the
 * pick with [onDismiss]. The chosen value of each step is drawn in [accent].
 */
@OptIn(ExperimentalLayoutApi::class)
@Composable
@JvmName("ComposerSteppedDatePicker_ww6aTOc")
fun ComposerSteppedDatePicker(
    selectedDate: LocalDate,
    onDateChange: (LocalDate) -> Unit,
    onDismiss: () -> Unit,
    accent: Color = MaterialTheme.colorScheme.primary,
) {
    // Step 0 picks the year, 1 the month, and any higher value the day. A plain remember means the
    // step goes back to the year only when the picker leaves composition.
    val step = remember { mutableIntStateOf(0) }
    val values = when (step.intValue) {
        // Eleven years centred on the selected year: for 2024 the choices are 2019..2029.
        0 -> (selectedDate.year - 5)..(selectedDate.year + 5)
        // The day range uses the selected date's month length, so February 2024 offers 1..29.
        1 -> 1..12
        else -> 1..selectedDate.lengthOfMonth()
    }
    // current is the selected date's field for this step and is the only value drawn in accent.
    val current = when (step.intValue) {
        0 -> selectedDate.year
        1 -> selectedDate.monthValue
        else -> selectedDate.dayOfMonth
    }
    Column(modifier = Modifier.fillMaxWidth().padding(FcSpacing.loose)) {
        Text(
            text = stringResource(R.string.composer_time_drag_day),
            style = MaterialTheme.typography.titleMedium,
        )
        FlowRow(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.spacedBy(FcSpacing.tight),
        ) {
            // Each value builds its own DatePickerStepAction holding that value and the shared
            // step state.
            for (value in values) {
                Text(
                    text = value.toString(),
                    color = if (value == current) accent else MaterialTheme.colorScheme.onSurface,
                    style = MaterialTheme.typography.titleMedium,
                    modifier = Modifier
                        .clickable(onClick = DatePickerStepAction(onDateChange, selectedDate, value, onDismiss, step))
                        .padding(FcSpacing.tight),
                )
            }
        }
    }
}
