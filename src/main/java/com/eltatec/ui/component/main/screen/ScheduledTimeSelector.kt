/*
 * Returns a picker callback that closes the sheet and stores the chosen value in the draft's time.
 * Mode 0 sets the hour and any other mode sets the minute. All other fields come from time, so its
 * zone decides the stored instant.
 */
package com.eltatec.ui.component.main.screen

import androidx.compose.runtime.MutableState
import java.time.ZonedDateTime

internal fun ScheduledTimeSelector(
    time: ZonedDateTime,
    sheetState: MutableState<Boolean>,
    draftState: MutableState<ScheduledPublishDraft>,
    mode: Int,
): (Int) -> Unit = { value ->
    when (mode) {
        0 -> {
            sheetState.value = false
            val updated = time.withHour(value).toInstant()
            draftState.value = draftState.value.copy(time = updated)
        }
        else -> {
            sheetState.value = false
            val updated = time.withMinute(value).toInstant()
            draftState.value = draftState.value.copy(time = updated)
        }
    }
}
