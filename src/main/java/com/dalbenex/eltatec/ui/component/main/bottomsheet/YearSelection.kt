package com.dalbenex.eltatec.ui.component.main.bottomsheet

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import java.time.YearMonth

/**
 * 年選択処理
 *
 * @param year 選択する年
 * @param selectedYear 選択された年
 * @param showYearMenu 年選択プルダウン表示フラグ
 * @param selectedMonth 選択された月
 * @param selectedDay 選択された日
 */
internal fun selectYear(
    year: Int,
    selectedYear: MutableIntState,
    showYearMenu: MutableState<Boolean>,
    selectedMonth: MutableIntState,
    selectedDay: MutableIntState
) {
    selectedYear.intValue = year
    showYearMenu.value = false
    // A new year can shorten February: day 29 in 2024 becomes 28 after picking 2023. YearMonth.of
    // throws if the month is outside 1–12.
    val maxDayInMonth = YearMonth.of(selectedYear.intValue, selectedMonth.intValue).lengthOfMonth()
    if (selectedDay.intValue > maxDayInMonth) {
        selectedDay.intValue = maxDayInMonth
    }
}
