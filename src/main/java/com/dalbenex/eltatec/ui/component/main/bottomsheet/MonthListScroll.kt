/*
 * When the month dropdown is open, it scrolls the list so that the row at index (selected month −
 * 3), clamped to 0, is first.
 */
package com.dalbenex.eltatec.ui.component.main.bottomsheet

import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState

/**
 * 月プルダウンリスト自動スクロール処理
 *
 * @param showMonthMenu 月選択プルダウン表示フラグ
 * @param selectedMonth 選択された月
 */
internal suspend fun scrollMonthListToSelection(
    monthListState: LazyListState,
    showMonthMenu: MutableState<Boolean>,
    selectedMonth: MutableIntState
) {
    if (showMonthMenu.value) {
        val visibleCount = 7
        // For example, month 8 gives target index 5, and months 1 to 3 all clamp to 0.
        val targetIndex = maxOf(0, selectedMonth.intValue - visibleCount / 2)
        monthListState.scrollToItem(index = targetIndex)
    }
}
