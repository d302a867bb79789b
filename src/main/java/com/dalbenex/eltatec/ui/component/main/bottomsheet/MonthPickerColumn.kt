/*
 * Shows the month choices as a scrolling list with a fixed size of 80 by 250 dp. Its scroll
 * position lives in the listState that is passed in. Each row is drawn by a MonthListItem that
 * shares the same month, year, day and menu states.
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

internal class MonthPickerColumn(
    private val listState: LazyListState,
    private val months: List<Int>,
    private val selectedMonth: MutableIntState,
    private val showMonthMenu: MutableState<Boolean>,
    private val selectedYear: MutableIntState,
    private val selectedDay: MutableIntState
) {
    @Composable
    operator fun invoke(scope: ColumnScope) {
        LazyColumn(
            modifier = Modifier
                .width(80.dp)
                .height(250.dp),
            state = listState
        ) {
            // With key set to null, rows are identified by their position. contentType passes each
            // month value through NullItemKey to sort rows into types for reuse. A new
            // MonthListItem is built each time a row composes and is invoked at once with that
            // row's index.
            items(
                count = months.size,
                key = null,
                contentType = ContentTypeLambda(NullItemKey(), months)
            ) { index ->
                MonthListItem(
                    months,
                    selectedMonth,
                    showMonthMenu,
                    selectedYear,
                    selectedDay
                )(this, index)
            }
        }
    }
}
