/*
 * Click handler that picks a month, closes the month menu and keeps the selected day valid for the
 * new month.
 */
package com.dalbenex.eltatec.ui.component.main.bottomsheet

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import java.time.YearMonth

internal class SelectMonthAction(
    private val month: Int,
    private val selectedMonth: MutableIntState,
    private val selectedYear: MutableIntState,
    private val selectedDay: MutableIntState,
    private val showMonthMenu: MutableState<Boolean>
) : () -> Unit {
    override fun invoke() {
        selectedMonth.intValue = month
        showMonthMenu.value = false
        // 선택된 월의 마지막 날보다 선택된 일자가 크면 그 달의 마지막 날로 조정
        val maxDaysInMonth = YearMonth.of(selectedYear.intValue, selectedMonth.intValue).lengthOfMonth()
        // The month must be written first, because the month length is read from selectedMonth.
        // For example, day 31 moved to April becomes 30, and day 30 moved to February 2023 becomes
        // 28.
        if (selectedDay.intValue > maxDaysInMonth) {
            selectedDay.intValue = maxDaysInMonth
        }
    }
}
