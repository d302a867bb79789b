/*
 * Shows the user's intimacy activity grid built from their timeline score changes, highlighting
 * the day held in the selected-day state.
 */
package com.dalbenex.eltatec.ui.component.main.screen

import androidx.compose.runtime.Composable
import com.dalbenex.eltatec.data.model.User
import java.time.LocalDate
import com.eltatec.ui.component.main.screen.IntimacyActivityGrid

internal class GridBlockScoreGrid(
    private val user: User,
    private val selectedDay: androidx.compose.runtime.MutableState<LocalDate>,
) : @Composable () -> Unit {
    @Composable
    override fun invoke() {
        // Picking a day writes it back into that state, so any composable reading it recomposes.
        IntimacyActivityGrid(
            timelineScoreChanges = user.timelineScoreChanges,
            selectedDay = selectedDay.value,
            onDaySelected = { selectedDay.value = it },


        )
    }
}
