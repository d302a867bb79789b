/*
 * Scrolls the minute list while its menu is shown, so the selected minute sits two rows below the
 * top.
 */
package com.dalbenex.eltatec.ui.component.main.bottomsheet

import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState

internal suspend fun scrollMinuteToSelection(
    minuteListState: LazyListState,
    showMinuteMenu: MutableState<Boolean>,
    selectedMinute: MutableIntState
) {
    if (showMinuteMenu.value) {
        // Minute 30 scrolls to item 28, while minutes 0 and 1 clamp to item 0.
        minuteListState.scrollToItem((selectedMinute.intValue - 2).coerceAtLeast(0))
    }
}
