/*
 * Draws one row of the month dropdown, showing the month at the given index as text. Clicking the
 * row runs a SelectMonthAction, which sets the selected month, trims the day to fit that month and
 * closes the menu.
 */
package com.dalbenex.eltatec.ui.component.main.bottomsheet

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import com.dalbenex.eltatec.ui.component.common.FcDropdownMenuItem

internal class MonthListItem(
    private val items: List<Int>,
    private val selectedMonth: MutableIntState,
    private val showMonthMenu: MutableState<Boolean>,
    private val selectedYear: MutableIntState,
    private val selectedDay: MutableIntState
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, i: Int) {
        val month = items[i]
        val selectMonthAction =
            remember(month) {
                SelectMonthAction(
                    month,
                    selectedMonth,
                    selectedYear,
                    selectedDay,
                    showMonthMenu
                )
            }
        FcDropdownMenuItem(
            { MonthText(month) },
            selectMonthAction
        )
    }
}
