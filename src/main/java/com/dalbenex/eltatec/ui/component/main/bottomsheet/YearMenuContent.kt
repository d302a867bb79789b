/*
 * Lays out the year dropdown as a fixed-size lazy column with one row for each entry in years.
 * Every row gets the same year, menu, month and day states, so a tap on any row goes through
 * selectYear. yearListState is the state that scrollYearListToSelection moves, so both must
 * receive the same instance for the auto-scroll to reach this list.
 */
package com.dalbenex.eltatec.ui.component.main.bottomsheet

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

/**
 * プルダウンリスト（年選択用）
 *
 * @param yearListState 年選択リストスクロール状態
 * @param selectedYear 選択された年
 * @param showYearMenu 年選択プルダウン表示フラグ
 * @param selectedMonth 選択された月
 * @param selectedDay 選択された日
 */
@Composable
internal fun ColumnScope.YearMenuContent(
    yearListState: LazyListState,
    years: List<Int>,
    selectedYear: MutableIntState,
    showYearMenu: MutableState<Boolean>,
    selectedMonth: MutableIntState,
    selectedDay: MutableIntState
) {
    // The fixed size keeps the dropdown compact, and longer year lists scroll inside the 250dp
    // height.
    val sizeModifier = Modifier
        .width(100.dp)
        .height(250.dp)
    LazyColumn(
        modifier = sizeModifier,
        state = yearListState
    ) {
        // No key is given, so Compose identifies each row by its position.
        items(years.size) { index ->
            YearMenuItem(
                items = years,
                index = index,
                selectedYear = selectedYear,
                showYearMenu = showYearMenu,
                selectedMonth = selectedMonth,
                selectedDay = selectedDay
            )
        }
    }
}
