/*
 * Shows a dialog for editing a content time, either a single moment with a fuzz level or a pinned
 * span with a start and an end. A draft is seeded once from the incoming time and then changed by
 * taps on the headlines, by the anchored moment editor and by the precision slider. The subtitle,
 * the layout and the enabled states are recomputed from that draft on every recomposition, against
 * a clock refreshed each second. Tapping a headline field records an editor id such as
 * "startClock" or "endDay", and the editor opens over the bounds stored for that id. Confirm and
 * reset both lead into the sheet's close handling, and onEdit only ever receives non-null edits.
 */
package com.eltatec.ui.component.main.screen

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.res.pluralStringResource
import androidx.compose.ui.res.stringArrayResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.clearAndSetSemantics

import com.dalbenex.eltatec.R
import com.dalbenex.eltatec.data.model.websocket.ContentTime
import com.dalbenex.eltatec.data.model.websocket.ContentTimeEdit
import com.dalbenex.eltatec.ui.component.theme.FcSpacing

import java.time.Instant
import java.time.LocalDate
import java.time.ZoneId
import java.time.ZonedDateTime

import kotlin.math.roundToInt

import kotlinx.coroutines.delay

/**
 * The draft is remembered without keys, so time is read only on the first composition, and a later
 * change to that argument does not reseed it. While updating is true, the fields and buttons are
 * disabled.
 */
@Composable
fun ContentTimePickerSheet(
    time: ContentTime?,
    updating: Boolean,
    onEdit: (ContentTimeEdit) -> Unit,
    onDismiss: () -> Unit,
) {
    // Captured once, so every conversion in the sheet uses the same zone even if the system zone
    // changes while it is open.
    val zoneId = remember { ZoneId.systemDefault() }
    // Epoch seconds, read by isPinnedAt and canSaveAt on each recomposition, so their results can
    // change with the passing of time alone.
    val now = remember { mutableLongStateOf(Instant.now().epochSecond) }
    val draft = remember {
        // A point keeps its fuzz level, defaulting to 3 when it has none; a range stores its
        // length as duration, so 1000 to 4600 gives 3600.
        mutableStateOf(
            when (time) {
                is ContentTime.Point -> ContentTimeDraft(
                    original = time,
                    start = time.timestamp,
                    fuzzLevel = time.fuzzLevel ?: 3,
                )
                is ContentTime.Range -> ContentTimeDraft(
                    original = time,
                    start = time.startTime,
                    duration = time.endTime - time.startTime,
                    pinnedRangeStart = time.startTime,
                )
                // With no time, the draft starts at the current second.
                null -> ContentTimeDraft(null, now.longValue)
            }
        )
    }
    // Id of the last tapped field; it stays set after the editor is dismissed, and only
    // pickerVisible hides the editor.
    val editor = remember { mutableStateOf<String?>(null) }
    val pickerVisible = remember { mutableStateOf(false) }
    // Screen bounds per editor id, filled by the headlines' bounds callbacks; an id with no entry
    // gives the editor a null anchor.
    val anchors = remember { mutableStateMapOf<String, Rect>() }
    // Starts at the local date of the draft's end and is reset to the end's date each time the
    // end-day editor opens.
    val pinnedDate = remember {
        mutableStateOf(Instant.ofEpochSecond(draft.value.end).atZone(zoneId).toLocalDate())
    }
    // Raised by reset; it forces the error subtitle and is handed to the confirm action.
    val closing = remember { mutableStateOf(false) }
    // Ticks the current time once per second
    LaunchedEffect(Unit) {
        while (true) {
            now.longValue = Instant.now().epochSecond
            delay(1_000)
        }
    }
    // Hides the editor as soon as an update starts, while keeping the editor id.
    LaunchedEffect(updating) { if (updating) pickerVisible.value = false }
    // Chooses between the single-moment layout and the start-and-end layout.
    val customer = draft.value.isPinnedAt(now.longValue)
    val start = Instant.ofEpochSecond(draft.value.start).atZone(zoneId)
    val end = Instant.ofEpochSecond(draft.value.end).atZone(zoneId)
    // Today's date in the captured zone, used for the relative day labels.
    val reference = Instant.ofEpochSecond(now.longValue).atZone(zoneId).toLocalDate()
    val clockTitle = stringResource(R.string.composer_time_drag_clock)
    val dayTitle = stringResource(R.string.composer_time_drag_day)
    val startTitle = stringResource(R.string.composer_time_pinned_start)
    val endTitle = stringResource(R.string.composer_time_pinned_end)
    ComposerSpacetimeDialog(onDismiss = onDismiss) { dragControlModifier, requestClose ->
        Box(Modifier.fillMaxSize()) {
            Column(Modifier.fillMaxSize().padding(horizontal = FcSpacing.loose)) {
                Column(
                    Modifier
                        .weight(1f)
                        .fillMaxWidth()
                        .verticalScroll(rememberScrollState()),
                    verticalArrangement = Arrangement.Center,
                ) {
                    ComposerTimeHeader(
                        label = stringResource(if (customer) R.string.composer_time_headline_pinned else R.string.composer_time_headline),
                        modifier = dragControlModifier,
                        headline = {
                            ComposerMomentHeadline(
                                date = start,
                                today = reference,
                                timeLabel = if (customer) startTitle + "" + clockTitle else clockTitle,
                                dayLabel = if (customer) startTitle + "" + dayTitle else dayTitle,
                                isEditable = !updating,
                                onTimeBoundsChanged = { anchors["startClock"] = it },
                                onDateBoundsChanged = { anchors["startDay"] = it },
                                onTime = { editor.value = "startClock"; pickerVisible.value = true },
                                onDay = { editor.value = "startDay"; pickerVisible.value = true },
                            )
                            if (customer) {
                                // The end headline appears only in pinned mode; opening its day
                                // editor first copies the end's date into pinnedDate.
                                ComposerMomentHeadline(
                                    date = end,
                                    today = reference,
                                    timeLabel = "$endTitle $clockTitle",
                                    dayLabel = "$endTitle $dayTitle",
                                    isEditable = !updating,
                                    subtitle = "",
                                    onTimeBoundsChanged = { anchors["endClock"] = it },
                                    onDateBoundsChanged = { anchors["endDay"] = it },
                                    onTime = { editor.value = "endClock"; pickerVisible.value = true },
                                    onDay = {
                                        pinnedDate.value = end.toLocalDate()
                                        editor.value = "endDay"
                                        pickerVisible.value = true
                                    },
                                )
                            }
                        },
                        subtitle = {
                            if (closing.value || !draft.value.canSaveAt(now.longValue)) {
                                // The error line wins over both other subtitles whenever closing
                                // is set or the draft cannot be saved at the current second.
                                Text(
                                    stringResource(R.string.composer_time_end_before_start),
                                    color = MaterialTheme.colorScheme.error,
                                )
                            } else if (customer) {
                                Text(
                                    stringResource(R.string.composer_time_duration, contentDurationText(draft.value.duration)),
                                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                                )
                            } else {
                                // In single-moment mode, the subtitle describes the span of time
                                // that the fuzz level leaves open.
                                Text(
                                    contentBlurDescription(start, draft.value.fuzzLevel, reference),
                                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                                )
                            }
                        },
                    )
                }
                // In pinned mode, the precision block is drawn at 38% opacity and hidden from
                // accessibility services, and the slider below is disabled.
                Column(
                    Modifier
                        .fillMaxWidth()
                        .graphicsLayer { alpha = if (customer) 0.38f else 1f }
                        .then(if (customer) Modifier.clearAndSetSemantics {} else Modifier),
                ) {
                    Row(
                        Modifier.fillMaxWidth(),
                        horizontalArrangement = Arrangement.SpaceBetween,
                    ) {
                        Text(
                            stringResource(R.string.composer_time_precision),
                            color = MaterialTheme.colorScheme.onSurfaceVariant,
                        )
                        // The label array is indexed by fuzzLevel minus one, so level 1 reads the
                        // first entry.
                        Text(
                            stringArrayResource(R.array.composer_blur_labels)[draft.value.fuzzLevel - 1],
                        )
                    }
                    // The slider runs inverted: its value is 6 minus the level, so level 1 sits at
                    // 5 and level 6 at 0. onPosition reverses this and rounds, so 4.6 rounds to 5
                    // and gives level 1, and the result is clamped to 1..6.
                    ComposerPrecisionSlider(
                        value = (6 - draft.value.fuzzLevel.coerceIn(1, 6)).toFloat(),
                        6,
                        label = stringResource(R.string.composer_time_precision),
                        valueLabel = stringArrayResource(R.array.composer_blur_labels)[draft.value.fuzzLevel - 1],
                        enabled = !updating && !customer,
                        onPosition = { slider ->
                            draft.value = draft.value.copy(fuzzLevel = (6 - slider.roundToInt()).coerceIn(1, 6))
                        },
                    )
                }
                // Rebuilt on every recomposition from requestClose, the draft, the closing flag, a
                // forwarder that drops null edits, and onDismiss.
                val done: () -> Unit = MainScreenActionLambda({ requestClose(it) }, draft, closing, { edit -> edit?.let(onEdit) }, onDismiss)
                ComposerTimeConfirmationControls(
                    resetLabel = stringResource(R.string.composer_time_clear),
                    enabled = !updating,
                    onReset = {
                        draft.value = ContentTimeDraft(null, draft.value.start)
                        editor.value = null
                        closing.value = true
                    },
                    onConfirm = done,
                )
            }
            // The editor shows only while an id is set and the visible flag is true.
            editor.value?.takeIf { pickerVisible.value }?.let { id ->
                val endEditor = id.startsWith("end")
                // An id starting with "end" edits the end moment, and an id ending in "Day" shows
                // the date picker. Hour and minute go through the same helper and differ only by
                // its last argument, 0 or 1.
                ComposerMomentEditor(
                    date = if (endEditor) end else start,
                    showDatePicker = id.endsWith("Day"),
                    anchorBounds = anchors[id],
                    onDismiss = { pickerVisible.value = false },
                    onHour = { ContentTimePickerLambda(endEditor, end, zoneId, start, draft, pinnedDate, pickerVisible, 0)(it) },
                    onMinute = { ContentTimePickerLambda(endEditor, end, zoneId, start, draft, pinnedDate, pickerVisible, 1)(it) },
                    onDay = MainScreenLambda(zoneId, start, draft, pinnedDate, pickerVisible, endEditor),
                )
            }
        }
    }
}

/**
 * level must be 1..6; any other value makes the list lookup throw.
 */
@Composable
private fun contentBlurDescription(time: ZonedDateTime, level: Int, reference: LocalDate): String {
    // The span of time each fuzz level leaves open, in seconds: exact, an hour, six hours, a day,
    // three days and thirty days.
    val radius = listOf(0L, 3_600L, 21_600L, 86_400L, 259_200L, 2_592_000L)[level - 1]
    // The open window is centred on time, with half the radius on each side.
    val before = time.minusSeconds(radius / 2)
    val after = time.plusSeconds(radius / 2)
    return when {
        // Level 1 is exact, so the summary shows only the clock time and the day.
        level == 1 -> stringResource(
            R.string.composer_blur_summary_near_hour,
            composerClockText(time),
            composerDayText(time.toLocalDate(), reference),
        )
        // Only levels 5 and 6 pass this strict test and are described by dates alone; level 4's
        // 86400 falls through to the checks below.
        radius > 86_400L -> stringResource(
            R.string.composer_blur_summary_range,
            composerDayText(before.toLocalDate(), reference),
            composerDayText(after.toLocalDate(), reference),
        )
        // If the window stays within one date, the summary gives a clock range and a single day,
        // so level 2 at 14:10 gives 13:40 to 14:40.
        before.toLocalDate() == after.toLocalDate() -> stringResource(
            R.string.composer_blur_summary_hours,
            composerClockText(before),
            composerClockText(after),
            composerDayText(before.toLocalDate(), reference),
        )
        else -> stringResource(
            R.string.composer_blur_summary_days,
            composerDayText(before.toLocalDate(), reference) + "" + composerClockText(before),
            composerDayText(after.toLocalDate(), reference) + "" + composerClockText(after),
        )
    }
}

/**
 * Formats a length in seconds as day, hour and minute parts joined by spaces.
 */
@Composable
private fun contentDurationText(duration: Long): String {
    // Truncates to whole minutes with a floor of one, so 30 seconds, zero or a negative length all
    // read as 1 minute.
    val minutes = maxOf(1L, duration / 60L).toInt()
    // For 90061 seconds there are 1501 minutes, which gives 1 day with 61 minutes left over, then
    // 1 hour and 1 minute.
    val days = minutes / 1_440
    val hours = minutes % 1_440 / 60
    val rest = minutes % 60
    // Zero parts are skipped, but because minutes is at least 1 the list is never empty; exactly
    // 86400 seconds yields only the day part.
    return buildList {
        if (days > 0) add(pluralStringResource(R.plurals.bar_duration_days, days, days))
        if (hours > 0) add(pluralStringResource(R.plurals.bar_duration_hours, hours, hours))
        if (rest > 0) add(pluralStringResource(R.plurals.bar_duration_minutes, rest, rest))
    }.joinToString(" ")
}
