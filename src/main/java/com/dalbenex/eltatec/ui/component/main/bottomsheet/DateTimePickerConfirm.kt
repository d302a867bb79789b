/*
 * Builds a LocalDateTime from the five picked fields, passes it to onConfirm, then hides and
 * dismisses the sheet.
 */
package com.dalbenex.eltatec.ui.component.main.bottomsheet

import androidx.compose.material3.SheetState
import androidx.compose.runtime.MutableIntState
import java.time.LocalDateTime

suspend fun confirmDateTimePicker(
    onConfirm: (LocalDateTime) -> Unit,
    sheetState: SheetState,
    onDismiss: () -> Unit,
    selectedYear: MutableIntState,
    selectedMonth: MutableIntState,
    selectedDay: MutableIntState,
    selectedHour: MutableIntState,
    selectedMinute: MutableIntState
) {
    // Fields that form no real date, such as day 31 in a 30-day month, throw DateTimeException
    // here, so onConfirm is never called.
    val dateTime = LocalDateTime.of(
        selectedYear.intValue, selectedMonth.intValue, selectedDay.intValue,
        selectedHour.intValue, selectedMinute.intValue
    )
    onConfirm(dateTime)
    // hide suspends until the sheet has finished hiding, so onDismiss runs only after that.
    sheetState.hide()
    onDismiss()
}
