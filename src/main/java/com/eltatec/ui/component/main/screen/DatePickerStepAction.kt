/*
 * Steps through a three-stage date picker whose position is held in step. Stage 0 replaces the
 * year of baseDate with value, stage 1 the month, and any other stage the day. The date goes to
 * onSelected, and then step advances, or onComplete runs when step is 2.
 */
package com.eltatec.ui.component.main.screen

import androidx.compose.runtime.MutableIntState
import java.time.LocalDate

class DatePickerStepAction(
    private val onSelected: (LocalDate) -> Unit,
    private val baseDate: LocalDate,
    private val value: Int,
    private val onComplete: () -> Unit,
    private val step: MutableIntState
) : () -> Unit {
    override fun invoke() {
        val intValue = step.intValue
        val date: LocalDate
        date =
            if (intValue != 0
            ) {
                // withDayOfMonth and withMonth throw DateTimeException when value is out of range,
                // for example day 31 in a 30-day month.
                if (intValue != 1
                ) baseDate.withDayOfMonth(value) else baseDate.withMonth(
                    value
                )
            } else {
                baseDate.withYear(
                    value
                )
            }
        onSelected(
            date
        )
        // Step is read again after onSelected, so any change onSelected makes to it is seen here.
        if (step.intValue == 2) {
            onComplete()
        } else step.intValue = step.intValue + 1
    }
}
