/*
 * Scrolls the hour list so the selected hour sits two rows below the first visible item, but only
 * while the hour menu is open.
 */
package com.dalbenex.eltatec.ui.component.main.bottomsheet

import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import kotlin.math.max

internal suspend fun scrollToSelectedHour(
    hourListState: LazyListState,
    showHourMenu: MutableState<Boolean>,
    selectedHour: MutableIntState
) {
    if (showHourMenu.value) {
        // Clamped at zero, so hour 1 gives index 0 and hour 5 gives index 3.
        val visibleStartIndex = max(0, selectedHour.intValue - 2)
        hourListState.scrollToItem(visibleStartIndex)
    }
}
