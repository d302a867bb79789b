/*
 * Renders one minute row of the picker and, when it is clicked and allowed, stores that minute and
 * closes the minute menu.
 */
package com.dalbenex.eltatec.ui.component.main.bottomsheet

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import com.dalbenex.eltatec.ui.component.common.FcDropdownMenuItem
import java.time.LocalDateTime

class MinuteItemContent(
    private val items: List<Int>, private val isCurrentHour: Boolean, private val now: LocalDateTime,
    private val selectedMinute: MutableIntState, private val showMinuteMenu: MutableState<Boolean>
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, idx: Int) {
        val min = items[idx]
        // In the current hour only minutes strictly after now count: at 14:30, minute 30 is
        // disabled and 31 is allowed. In any other hour every minute is allowed.
        val isValid = !isCurrentHour || min > now.minute
        FcDropdownMenuItem(
            text = { MinuteLabel(min, !isValid)() },
            onClick = { if (isValid) { selectedMinute.intValue = min; showMinuteMenu.value = false } },
            enabled = isValid
        )
    }
}
