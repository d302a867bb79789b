package com.eltatec.ui.component.main.screen

import androidx.compose.foundation.background
import androidx.compose.foundation.gestures.detectVerticalDragGestures
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.derivedStateOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.unit.dp
import java.time.LocalDate
import java.time.LocalDateTime

/**
 * A date handle at the end edge of the timeline. While it is dragged it steps through the days of
 * the rows, 24dp a day; on release the list scrolls to the chosen day (StorylineScrubberScroller).
 * Rows whose time does not parse with StorylineDateScrubberMath.formatter get no mark.
 */
@Composable
fun StorylineDateScrubber(
    listState: LazyListState,
    rows: List<TimelineDisplayRow>,
    scrollOffset: Int,
    modifier: Modifier = Modifier,
) {
    val marks = remember(rows) {
        rows.mapNotNull { displayRow ->
            runCatching { LocalDateTime.parse(displayRow.row.timeline.time, StorylineDateScrubberMath.formatter) }
                .getOrNull()
                ?.let { StorylineDateMark(displayRow.row.id, it) }
        }
    }
    if (marks.isEmpty()) return
    val days = remember(marks) { marks.map { it.date.toLocalDate() }.distinct() }
    val scope = rememberCoroutineScope()
    val scrubbing = remember { mutableStateOf<Boolean?>(false) }
    val selectedDate = remember { mutableStateOf<LocalDate>(days.first()) }
    // While not scrubbing, the handle shows the day of the first row on screen.
    val visibleDay by remember(marks, rows) {
        derivedStateOf {
            val id = rows.getOrNull(listState.firstVisibleItemIndex.coerceIn(0, rows.lastIndex))?.row?.id
            marks.firstOrNull { it.id == id }?.date?.toLocalDate() ?: marks.first().date.toLocalDate()
        }
    }
    LaunchedEffect(visibleDay, scrubbing.value) {
        if (scrubbing.value != true) selectedDate.value = visibleDay
    }
    val onScrubEnd by rememberUpdatedState(
        StorylineScrubberScroller(marks, selectedDate, rows, scope, listState, scrollOffset, scrubbing),
    )
    val currentDays by rememberUpdatedState(days)
    Box(modifier = modifier.fillMaxHeight(), contentAlignment = Alignment.CenterEnd) {
        Text(
            text = selectedDate.value.toString(),
            style = MaterialTheme.typography.labelMedium,
            color = MaterialTheme.colorScheme.onPrimary,
            modifier = Modifier
                .padding(end = 8.dp)
                .background(MaterialTheme.colorScheme.primary, CircleShape)
                .padding(horizontal = 10.dp, vertical = 4.dp)
                .pointerInput(Unit) {
                    var dragged = 0f
                    var startIndex = 0
                    detectVerticalDragGestures(
                        onDragStart = {
                            dragged = 0f
                            startIndex = currentDays.indexOf(selectedDate.value).coerceAtLeast(0)
                            scrubbing.value = true
                        },
                        onDragEnd = { onScrubEnd() },
                        onDragCancel = { onScrubEnd() },
                    ) { change, dragAmount ->
                        change.consume()
                        dragged += dragAmount
                        val index = (startIndex + (dragged / 24.dp.toPx()).toInt()).coerceIn(0, currentDays.lastIndex)
                        selectedDate.value = currentDays[index]
                    }
                },
        )
    }
}
