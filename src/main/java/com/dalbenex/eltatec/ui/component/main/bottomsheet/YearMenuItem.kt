/*
 * Renders one year row of the dropdown. A tap passes the year and the shared states to selectYear,
 * which stores the year, hides the menu and clamps the day to the month's length.
 */
package com.dalbenex.eltatec.ui.component.main.bottomsheet

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import com.dalbenex.eltatec.ui.component.common.FcDropdownMenuItem

/**
 * 年選択部品
 *
 * @param items プルダウンリストに表示する項目
 * @param selectedYear 選択された年
 * @param showYearMenu 年選択プルダウン表示フラグ
 * @param selectedMonth 選択された月
 * @param selectedDay 選択された日
 */
@Composable
internal fun LazyItemScope.YearMenuItem(
    items: List<Int>,
    index: Int,
    selectedYear: MutableIntState,
    showYearMenu: MutableState<Boolean>,
    selectedMonth: MutableIntState,
    selectedDay: MutableIntState
) {
    // The index must lie inside items; the LazyColumn supplies 0 until years.size.
    val year = items[index]
    // For example, with February and day 29 selected, picking a non-leap year sets the day to 28.
    FcDropdownMenuItem(
        text = { YearText(year) },
        onClick = {
            selectYear(year, selectedYear, showYearMenu, selectedMonth, selectedDay)
        }
    )
}
