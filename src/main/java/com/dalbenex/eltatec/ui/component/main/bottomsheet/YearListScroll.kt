/*
 * When the year dropdown is open, it scrolls the list so that the selected year's position,
 * counted from startYear, sits two rows below the first visible row.
 */
package com.dalbenex.eltatec.ui.component.main.bottomsheet

import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState

/**
 * 年プルダウンリスト自動スクロール処理
 *
 * @param showYearMenu 年選択プルダウン表示フラグ
 * @param selectedYear 選択された年
 */
internal suspend fun scrollYearListToSelection(
    startYear: Int,
    yearListState: LazyListState,
    showYearMenu: MutableState<Boolean>,
    selectedYear: MutableIntState
) {
    if (showYearMenu.value) {
        val visibleCount = 5
        val selectedIndex = selectedYear.intValue - startYear
        // For example, startYear 2000 and year 2010 give index 10 and target 8; years below
        // startYear + 2 clamp to 0.
        val targetIndex = maxOf(0, selectedIndex - visibleCount / 2)
        yearListState.scrollToItem(index = targetIndex)
    }
}
