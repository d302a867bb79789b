/*
 * Shows a fixed-size scrollable list of the sixty minutes 0 to 59. Each row is built by
 * MinuteItemContent, which decides whether that minute may be picked and writes the choice back.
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
import java.time.LocalDateTime

/**
 * All state is shared with the caller: listState keeps the scroll position, and the rows write
 * selectedMinute and showMinuteMenu.
 */
private class MinuteDropdownColumn(
    private val listState: LazyListState, private val isCurrentHour: Boolean, private val now: LocalDateTime,
    private val selectedMinute: MutableIntState, private val showMinuteMenu: MutableState<Boolean>
) {
    @Composable
    operator fun invoke(scope: ColumnScope) {
        // Every row gets a new MinuteItemContent over the same 0 to 59 list, so index idx always
        // shows minute idx.
        LazyColumn(
            modifier = Modifier.width(80.dp).height(200.dp),
            state = listState,
            content = {
                val minutes = (0..59).toList()
                items(minutes.size) { idx -> MinuteItemContent(minutes, isCurrentHour, now, selectedMinute, showMinuteMenu)(this, idx) }
            }
        )
    }
}
