/*
 * Runs when scrubbing ends. It picks the date mark for the selected date, or the mark nearest to
 * it, finds the list row with the same id, and starts an animated scroll there. It then clears the
 * scrubbing flag.
 */
package com.eltatec.ui.component.main.screen

import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.MutableState
import java.time.Duration
import java.time.LocalDate
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import kotlin.math.abs

/**
 * 拨动结束时把列表滚到所选日期（没有则取最接近的日期）对应的行，并结束拨动状态。
 */
class StorylineScrubberScroller(
    private val marks: List<StorylineDateMark>,
    private val selectedDateState: MutableState<LocalDate>,
    private val rows: List<TimelineDisplayRow>,
    private val scope: CoroutineScope,
    private val listState: LazyListState,
    private val scrollOffset: Int,
    private val scrubbingState: MutableState<Boolean?>
) : () -> Unit {
    override fun invoke() {
        val currentDate = selectedDateState.value
        // An exact date match wins. Otherwise the nearest mark is measured in absolute seconds
        // from the selected day's midnight, and ties go to the earlier mark in the list. For
        // example, for 10 May, a mark at 8 May 12:00 (36 h away) loses to one at 11 May 06:00 (30
        // h away). An empty list gives null and no scroll.
        val targetMark = marks.firstOrNull { timelineMark ->
            val row = timelineMark.date.toLocalDate() == currentDate
            row
        } ?: marks.minByOrNull { timelineMark ->
            abs(Duration.between(currentDate.atStartOfDay(), timelineMark.date).seconds)
        }
        // If no row has the mark's id, indexOfFirst returns −1 and no scroll is started.
        targetMark?.let { selectedMark ->
            rows.indexOfFirst { displayRow ->
                val markerInfo = displayRow.row.id == selectedMark.id
                markerInfo
            }.takeIf { scrollIndex ->
                scrollIndex >= 0
            }?.let { localRowPosition ->
                scope.launch {
                    // The scroll runs in a coroutine, so invoke returns right away and the flag
                    // below is cleared before the animation finishes.
                    listState.animateScrollToItem(localRowPosition, scrollOffset)
                }
            }
        }
        // Cleared in every case, including when no mark or row was found.
        scrubbingState.value = false
    }
}
