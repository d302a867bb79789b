/*
 * Renders a calendar grid for the year and month pair passed in by an animated content transition.
 * It wires day taps and month navigation to the shared day, month, year and picker states. The
 * pair unpacks with the year first and the month second.
 */
package com.dalbenex.eltatec.ui.component.main.bottomsheet

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import java.time.LocalDateTime

internal class DateContentLambda(
    private val time: LocalDateTime?,
    private val enabled: Boolean,
    private val selectedDay: MutableIntState,
    private val showPicker: MutableState<Boolean>,
    private val selectedMonth: MutableIntState,
    private val selectedYear: MutableIntState
) {
    @Composable
    operator fun invoke(scope: AnimatedContentScope, destruct: Pair<Int, Int>) {
        val (year, month) = destruct

        // remember without keys keeps the first lambda and actions built at this call site across
        // recompositions, so they keep writing to the state holders they first captured.
        val onDateSelected =
            remember { { day: Int -> selectedDay.intValue = day } }

        val onPrevMonth =
            remember {
                MonthNavigationAction(
                    2,
                    selectedMonth,
                    selectedYear,
                    selectedDay,
                    showPicker
                )
            }

        val onNextMonth =
            remember {
                MonthNavigationAction(
                    3,
                    selectedMonth,
                    selectedYear,
                    selectedDay,
                    showPicker
                )
            }
        CalendarGrid(
            year,
            month,
            selectedDay.intValue,
            time!!,
            enabled,
            onDateSelected,
            onPrevMonth,
            onNextMonth
        )
    }
}
