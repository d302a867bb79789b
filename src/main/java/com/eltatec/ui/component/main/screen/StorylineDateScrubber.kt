/*
 * Parses each row's time into a dated mark, keeps the list of distinct days, and derives two
 * things from the list state: the date shown at rest and the handle's resting position from the
 * track estimate. A drag sets scrubbing to true, moves the handle within the free room and maps
 * its position to a day. Release or cancel hands over to the scroller, and leaving the composition
 * sets scrubbing back to false.
 */
package com.eltatec.ui.component.main.screen

import androidx.compose.foundation.background
import androidx.compose.foundation.gestures.detectVerticalDragGestures
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.derivedStateOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.onSizeChanged
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.dp
import com.dalbenex.eltatec.ui.component.theme.FcColors
import com.dalbenex.eltatec.ui.component.theme.FcTextStyle
import com.dalbenex.eltatec.ui.component.theme.textStyle
import java.time.LocalDate
import java.time.LocalDateTime
import kotlin.math.roundToInt

/**
 * Date handle at the end edge of a timeline list. It rides the estimated scroll position and shows
 * the date of the first visible row; dragging it picks a day, and letting go scrolls the list to
 * that day's row (StorylineScrubberScroller). [leadingItems] counts the list items before the
 * first row. Rows whose time is not "yyyy-MM-dd HH:mm:ss" carry no mark.
 */
@Composable
fun StorylineDateScrubber(
    listState: LazyListState,
    rows: List<TimelineDisplayRow>,
    leadingItems: Int,
    modifier: Modifier = Modifier,
) {
    // Recomputed only when rows change; a row whose time fails to parse is dropped, and the marks
    // keep row order.
    val marks = remember(rows) {
        rows.mapNotNull { displayRow ->
            runCatching { LocalDateTime.parse(displayRow.row.timeline.time, StorylineDateScrubberMath.formatter) }
                .getOrNull()
                ?.let { StorylineDateMark(displayRow.row.id, it) }
        }
    }
    // Nothing is drawn without marks, and this return is what lets days.first() and days.last()
    // below always find an element.
    if (marks.isEmpty()) return
    // Distinct in row order, not sorted: marks dated 5th, 5th, 6th give [5th, 6th], and the drag
    // spreads this list evenly over the track.
    val days = remember(marks) { marks.map { it.date.toLocalDate() }.distinct() }
    val markByRow = remember(marks) { marks.associateBy { it.id } }
    val estimator = remember { StorylineTrackEstimator() }
    val scrubbing = remember { mutableStateOf<Boolean?>(null) }
    // Remembered without a key, so a change of rows does not reset the day picked last.
    val selectedDate = remember { mutableStateOf(days.first()) }
    val panelHeightPx = remember { mutableIntStateOf(0) }
    val handleHeightPx = remember { mutableIntStateOf(0) }
    val dragY = remember { mutableFloatStateOf(0f) }
    val scope = rememberCoroutineScope()
    // Keyed on the remembered state object, which stays the same across recompositions, so
    // onDispose runs only when the scrubber leaves.
    DisposableEffect(scrubbing) {
        onDispose { disposeStorylineDateScrubber(scrubbing) }
    }
    val visibleDate by remember(rows, markByRow) {
        derivedStateOf {
            // Clamped into rows: with leadingItems 2 and first visible item 1, -1 becomes row 0;
            // rows cannot be empty here because marks are not.
            val index = (listState.firstVisibleItemIndex - leadingItems).coerceIn(0, rows.lastIndex)
            // Looks forward from that row to the first one with a mark; when none follows, the
            // last day is shown.
            rows.drop(index).firstNotNullOfOrNull { markByRow[it.row.id] }?.date?.toLocalDate() ?: days.last()
        }
    }
    val track by remember {
        derivedStateOf {
            // Read so that the estimate follows every scroll step.
            listState.firstVisibleItemScrollOffset
            estimator.estimateTrack(listState, panelHeightPx.intValue.toFloat())
        }
    }
    // The distance the handle can travel: with a container of 800 px and a handle of 40 px, room
    // is 760; it is never negative.
    val room = ((track?.container ?: panelHeightPx.intValue.toFloat()) - handleHeightPx.intValue).coerceAtLeast(0f)
    // At rest, the handle sits at offset / travel of the room: offset 300 over travel 1200 gives
    // 0.25 × 760 = 190 px; with no estimate or zero travel it stays at the top.
    val handleY = if (isScrubbing(scrubbing)) {
        dragY.floatValue
    } else {
        val current = track
        if (current != null && current.travel > 0f) (current.offset / current.travel).coerceIn(0f, 1f) * room else 0f
    }
    // The drag handlers restart only when days or room change, so onDragStart reads the latest
    // resting position through this.
    val currentHandleY by rememberUpdatedState(handleY)
    val onRelease = StorylineScrubberScroller(marks, selectedDate, rows, scope, listState, 0, scrubbing)
    // The panel height is frozen during a drag, so room does not shift under the finger.
    Box(
        modifier = modifier
            .fillMaxHeight()
            .onSizeChanged { if (!isScrubbing(scrubbing)) panelHeightPx.intValue = it.height },
        contentAlignment = Alignment.TopEnd,
    ) {
        Text(
            text = (if (isScrubbing(scrubbing)) selectedDate.value else visibleDate).toString(),
            style = FcTextStyle.SMALL.textStyle(),
            color = FcColors.onBackground,
            modifier = Modifier
                .offset { IntOffset(0, handleY.roundToInt()) }
                .onSizeChanged { handleHeightPx.intValue = it.height }
                .pointerInput(days, room) {
                    detectVerticalDragGestures(
                        onDragStart = {
                            dragY.floatValue = currentHandleY
                            scrubbing.value = true
                        },
                        onDragEnd = onRelease,
                        onDragCancel = onRelease,
                    ) { change, dragAmount ->
                        change.consume()
                        // Keeps the handle inside the track even if the finger goes past either
                        // end.
                        dragY.floatValue = (dragY.floatValue + dragAmount).coerceIn(0f, room)
                        val fraction = if (room > 0f) dragY.floatValue / room else 0f
                        // Rounded to the nearest day: with 5 days and dragY 380 of 760, 0.5 × 4 =
                        // 2 picks days[2]; a room of 0 always picks the first day.
                        selectedDate.value = days[(fraction * days.lastIndex).roundToInt()]
                    }
                }
                .padding(4.dp)
                .background(FcColors.surface, CircleShape)
                .padding(horizontal = 8.dp, vertical = 4.dp),
        )
    }
}

/** True only while a drag is in progress; null (never dragged) counts as not scrubbing. */
internal fun isScrubbing(scrubbing: MutableState<out Boolean?>): Boolean = scrubbing.value == true

/** Ends a scrub left open when the scrubber leaves the composition. */
@Suppress("UNCHECKED_CAST")
internal fun disposeStorylineDateScrubber(target: Any) {
    (target as MutableState<Boolean?>).value = false
}
