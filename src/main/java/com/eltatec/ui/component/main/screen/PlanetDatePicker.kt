/*
 * Draws the planet map's date controls: a horizontal strip of fifteen days around a base date, and
 * a slider that picks a second within the selected day. The day list and a scroll-state helper are
 * both keyed on the base date, so changing it rebuilds them. The dial date drives programmatic
 * scrolling, and scroll positions flow back through the helper, which always calls the newest
 * onDateChange. Taps call onDateChange directly, and the slider turns its 0..86399 offset back
 * into epoch seconds from the business zone's start of day.
 */
@file:JvmName("PlanetDatePickerKt")

package com.eltatec.ui.component.main.screen

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.material3.Slider
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshotFlow
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.dalbenex.eltatec.data.model.websocket.ContentTime
import com.dalbenex.eltatec.ui.component.common.VerticalScrollTransitionAnchor
import com.dalbenex.eltatec.ui.component.common.VerticalScrollTransitionViewport
import com.dalbenex.eltatec.ui.component.common.horizontalScrollEdgeTransition
import com.dalbenex.eltatec.ui.component.theme.FcColors
import java.time.Instant
import java.time.LocalDate

// Days shown around the sampled business date.
private val PlanetDayRange = -7..7

/**
 * The planet map's day strip and time dial: a tap or a settled scroll picks a day
 * ([onDateChange]); the dial picks the second of that day ([onChange], epoch seconds).
 */
@Composable
fun PlanetDatePicker(
    dialBusinessDate: LocalDate,
    timeSec: Instant,
    onChange: (Long) -> Unit,
    onDateChange: (LocalDate) -> Unit,
    modifier: Modifier = Modifier,
    baseSampledBusinessDate: LocalDate = dialBusinessDate,
) {
    // Index i holds the base date plus (i - 7) days, so the base date sits at index 7 and index 0
    // is seven days before it.
    val days = remember(baseSampledBusinessDate) { PlanetDayRange.map { baseSampledBusinessDate.plusDays(it.toLong()) } }
    // This index only positions the strip on first composition; later dial dates move the strip
    // through the animated scroll in the effect below.
    val listState = rememberLazyListState(dayIndexInRange(dialBusinessDate, baseSampledBusinessDate, PlanetDayRange))
    val scope = rememberCoroutineScope()
    // The helper is built once per base date, so it reads onDateChange through this updated state
    // and never calls a stale callback.
    val dateChange by rememberUpdatedState(onDateChange)
    // The helper is keyed on the base date only, so a new dial date reuses it. The dial date
    // passed in is the one at creation time, while the base date is read lazily through the last
    // lambda.
    val scrollState = remember(baseSampledBusinessDate) {
        PlanetDatePickerScrollState(scope, dialBusinessDate, { dateChange(it) }) { baseSampledBusinessDate }
    }
    // Disposes the old helper when the base date replaces it or when the picker leaves
    // composition.
    DisposableEffect(scrollState) { onDispose { scrollState.dispose() } }
    // Restarts on each new dial date, which cancels an animation still running for the previous
    // one. The scroll is handed to the helper as a suspend block rather than run here directly.
    LaunchedEffect(scrollState, dialBusinessDate) {
        scrollState.selectDate(dialBusinessDate) {
            listState.animateScrollToItem(dayIndexInRange(dialBusinessDate, baseSampledBusinessDate, PlanetDayRange))
        }
    }
    // The pair is emitted whenever either the first visible index or the scrolling flag changes.
    // An index outside the fifteen days is ignored, and the flag lets the helper tell a live
    // scroll from a settled one.
    LaunchedEffect(scrollState, listState) {
        snapshotFlow { listState.firstVisibleItemIndex to listState.isScrollInProgress }.collect { (index, scrolling) ->
            days.getOrNull(index)?.let { scrollState.reportScrollDate(it, scrolling) }
        }
    }
    // Midnight of the dial date in the business zone, in epoch seconds. For example, a time 3600 s
    // after it puts the slider at 3600.
    val dayStart = dialBusinessDate.atStartOfDay(ContentTime.BUSINESS_ZONE).toEpochSecond()
    Column(modifier) {
        LazyRow(state = listState) {
            items(days) { day ->
                Text(
                    day.dayOfMonth.toString(),
                    Modifier.clickable { onDateChange(day) }.padding(12.dp),
                    fontWeight = if (day == dialBusinessDate) FontWeight.Bold else FontWeight.Normal,
                )
            }
        }
        // A time from another day is clamped to 0 or 86399, so the thumb sits at one end. A drag
        // to 45000.7 sends dayStart + 45000, because toLong truncates.
        Slider(
            value = (timeSec.epochSecond - dayStart).coerceIn(0L, 86_399L).toFloat(),
            onValueChange = { onChange(dayStart + it.toLong()) },
            valueRange = 0f..86_399f,
        )
    }
}

/** A dial between [minValue] and [maxValue] that starts at [initialValue]; letting go confirms. */
@Composable
fun DialTickWithFlags(
    minValue: Float,
    maxValue: Float,
    initialValue: Float,
    onConfirm: () -> Unit,
    modifier: Modifier = Modifier,
) {
    // The state is keyed on initialValue, so a new initial value resets the dial; between resets,
    // drags stay local. onConfirm receives no value.
    var value by remember(initialValue) { mutableFloatStateOf(initialValue.coerceIn(minValue, maxValue)) }
    // The callback fires on release, not while dragging.
    Slider(value = value, onValueChange = { value = it }, modifier = modifier, valueRange = minValue..maxValue, onValueChangeFinished = onConfirm)
}

/**
 * One slot of a planet date strip: [itemWidth] x [itemHeight] dp with [itemSpacing] dp between slots, shrinking as
 * it nears the strip's edges ([verticalScrollState]); the slot at [currentIndex] is drawn full, the others faded.
 */
@Composable
fun PlanetDatePickPlanetItems(
    index: Int,
    currentIndex: Int,
    itemWidth: Float,
    itemHeight: Float,
    itemSpacing: Float,
    listState: LazyListState,
    verticalScrollState: VerticalScrollTransitionViewport,
) {
    // The padding adds half the spacing on each side, so two neighbours end up a full itemSpacing
    // apart (8 gives 4 dp each side). The Float sizes are read as dp, and the edge transition
    // wraps the padded slot.
    Box(
        Modifier.horizontalScrollEdgeTransition(verticalScrollState, 0.8f, 0.dp, VerticalScrollTransitionAnchor.Center)
            .padding(horizontal = (itemSpacing / 2).dp)
            .size(itemWidth.dp, itemHeight.dp)
            .alpha(if (index == currentIndex) 1f else 0.5f)
            .background(FcColors.onSurface, CircleShape),
    )
}
