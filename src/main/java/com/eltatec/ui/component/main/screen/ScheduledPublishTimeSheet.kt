/*
 * Builds the dialog body for choosing a future publish moment. The choice is held as a draft in
 * local state and leaves only through onConfirm. The draft changes in four ways: typing a day
 * count into an inline field, picking a date, hour or minute in an overlay editor placed over the
 * tapped headline part, or resetting to the present second. A clock that ticks once a second keeps
 * currentInstant fresh, so the past-moment warning and the confirm guard stay current while the
 * dialog is open. The day-count text, an editing flag and an invalid-input flag are kept in step,
 * so typed text is not overwritten while the field has focus and is rewritten from the draft when
 * it loses focus.
 */
package com.eltatec.ui.component.main.screen

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.IntrinsicSize
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.platform.LocalFocusManager
import androidx.compose.ui.res.pluralStringResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.TextFieldValue
import androidx.compose.ui.unit.dp
import com.dalbenex.eltatec.R
import com.dalbenex.eltatec.ui.component.theme.FcSpacing
import kotlinx.coroutines.delay
import java.time.Instant
import java.time.LocalDate
import java.time.LocalDateTime
import java.time.LocalTime
import java.time.ZoneId
import java.time.temporal.ChronoUnit

/**
 * A dialog that lets the user pick a scheduled publish [Instant].
 *
 * @param initialInstant Seed value for the picker.
 * @param onConfirm Called with the chosen [Instant] when the user accepts.
 * @param onDismiss Called when the user cancels without accepting.
 */
@Composable
@Suppress("LongMethod", "CyclomaticComplexMethod")
fun ScheduledPublishTimeSheet(
    initialInstant: Instant?,
    onConfirm: (Instant) -> Unit,
    onDismiss: () -> Unit
) {
    // The zone is captured once, so every local date and time in the dialog is computed against
    // the same zone even if the system zone changes while it is open.
    val zoneId = remember { ZoneId.systemDefault() }
    // Refreshed by the ticking effect below; it is the "now" that the warning, the confirm guard
    // and the day count compare against.
    val currentInstant = remember { mutableStateOf(Instant.now()) }
    // Seeded once from initialInstant and the first reading of now; the remember has no keys, so a
    // later change of initialInstant does not reset the draft.
    val draftTime = remember {
        mutableStateOf(
            ScheduledPublishDraft.ofNextHour(initialInstant, currentInstant.value, zoneId)
        )
    }
    // Held as a TextFieldValue so the cursor and selection survive edits, and kept apart from the
    // draft so text that does not parse can stay on screen.
    val daysText = remember {
        mutableStateOf(TextFieldValue(draftTime.value.daysSince(currentInstant.value, zoneId).toString()))
    }
    // True while the days field has focus; it stops the sync effect from replacing what the user
    // is typing.
    val isEditingDays = remember { mutableStateOf(false) }
    // Set when the typed day count cannot be turned into an instant; it shows the error line and
    // blocks confirming.
    val hasInvalidDaysInput = remember { mutableStateOf(false) }
    val focusManager = LocalFocusManager.current
    // Which headline part's editor is open, or null.
    val activeEditor = remember { mutableStateOf<Boolean?>(null) }
    // Keys match activeEditor: true holds the reported bounds of the date part, false those of the
    // time part; a key is absent until its part has reported bounds, so the overlay can receive
    // null.
    val editorAnchors = remember { mutableStateMapOf<Boolean, Rect>() }

    // The effect lives as long as the dialog is in composition and is cancelled with it, so the
    // endless loop ends when the sheet leaves.
    LaunchedEffect(Unit) {
        while (true) {
            currentInstant.value = Instant.now()
            // With one-second steps, a draft that was a few seconds ahead counts as not-future
            // within about a second of passing, and the warning appears without any user action.
            delay(1_000L)
        }
    }

    // Sync the days text when values change externally, unless the user is typing or the input is invalid.
    LaunchedEffect(draftTime.value, currentInstant.value.atZone(zoneId).toLocalDate()) {
        // The effect is keyed on the local date rather than the instant, so the per-second tick
        // restarts it only when the date changes, not every second.
        if (!isEditingDays.value && !hasInvalidDaysInput.value) {
            daysText.value = TextFieldValue(
                draftTime.value.daysSince(currentInstant.value, zoneId).toString()
            )
        }
    }

    // Recomputed on each recomposition from the latest draft; the overlay's day, hour and minute
    // callbacks each replace one field of this value, so the other fields of the current draft are
    // kept.
    val zoned = draftTime.value.time.atZone(zoneId)

    // onConfirm is called only inside the block handed to requestClose, while the onDismiss passed
    // here is the cancel path.
    ComposerSpacetimeDialog(
        onDismiss
    ) { dragModifier, requestClose ->
        Box(
            modifier = Modifier.fillMaxSize(),
            contentAlignment = Alignment.TopStart
        ) {
            // imePadding keeps the confirmation controls above the soft keyboard while the days
            // field is being edited.
            Column(
                modifier = Modifier
                    .fillMaxSize()
                    .imePadding()
                    .padding(horizontal = FcSpacing.loose)
            ) {
                // weight(1f) gives the scrollable headline area all the height left over after the
                // controls, which keeps the controls at the bottom.
                Column(
                    modifier = Modifier
                        .weight(1f)
                        .fillMaxWidth()
                        .verticalScroll(rememberScrollState()),
                    verticalArrangement = Arrangement.Center,
                    horizontalAlignment = Alignment.Start
                ) {
                    ComposerTimeHeader(
                        label = stringResource(R.string.scheduled_publish_time_dialog_description),
                        modifier = dragModifier,
                        headline = {
                            ComposerMomentHeadline(
                                date = zoned,
                                today = currentInstant.value.atZone(zoneId).toLocalDate(),
                                dayLabel = stringResource(R.string.composer_time_drag_day),
                                timeLabel = stringResource(R.string.composer_time_drag_clock),
                                subtitle = stringResource(R.string.scheduled_publish_time_dialog_prefix),
                                onDateBoundsChanged = { bounds: Rect ->
                                    editorAnchors[true] = bounds
                                },
                                onTimeBoundsChanged = { bounds: Rect ->
                                    editorAnchors[false] = bounds
                                },
                                onDay = {
                                    focusManager.clearFocus()
                                    activeEditor.value = true
                                },
                                onTime = {
                                    focusManager.clearFocus()
                                    activeEditor.value = false
                                }
                            )
                            val daysRemaining =
                                draftTime.value.daysSince(currentInstant.value, zoneId)
                            val daysFormat = pluralStringResource(
                                R.plurals.scheduled_publish_time_dialog_former_part,
                                daysRemaining.toInt(),
                                "{days}" // Placeholder kept literal so the text can be split around the input field.
                            )
                            val daysInputLabel = stringResource(R.string.scheduled_publish_time_days_input)
                            FlowRow {
                                // The plural is picked by daysRemaining.toInt() and formatted with
                                // the literal "{days}" as its argument, then cut at that marker so
                                // the field can sit between the halves; a formatted text such as
                                // "Publish in {days} days" splits into "Publish in " and " days".
                                val splitDaysString = daysFormat.substringBefore("{days}")
                                val afterDaysString = daysFormat.substringAfter("{days}")
                                Text(
                                    text = splitDaysString,
                                    style = MaterialTheme.typography.headlineSmall
                                )
                                // An edit that parses is applied to the draft at once; otherwise
                                // the text is kept as typed and only the invalid flag changes,
                                // leaving the draft as it was.
                                BasicTextField(
                                    value = daysText.value,
                                    onValueChange = { newValue ->
                                        daysText.value = newValue
                                        val shiftedInstant = newValue.text.toLongOrNull()?.let { days ->
                                            runCatching {
                                                // Keeps the draft's local time of day and swaps in
                                                // today's date plus the typed count, with today read
                                                // fresh from the clock; a draft at 14:30 with "3"
                                                // typed becomes 14:30 three days from today.
                                                // toLongOrNull gives null for empty text, non-digits
                                                // or values beyond Long, and runCatching turns an
                                                // out-of-range date into null, so all of these reach
                                                // the invalid branch. A leading minus parses and
                                                // gives a past date, which the warning then reports.
                                                draftTime.value.time.atZone(zoneId)
                                                    .with(LocalDate.now(zoneId).plusDays(days))
                                                    .toInstant()
                                            }.getOrNull()
                                        }
                                        if (shiftedInstant == null) {
                                            // The draft is left unchanged, so the headline and
                                            // overlay still show the last valid moment.
                                            hasInvalidDaysInput.value = true
                                        } else {
                                            hasInvalidDaysInput.value = false
                                            // This change re-keys the sync effect, but the effect
                                            // skips the rewrite while the field has focus, so the
                                            // typed text, such as "03", stays as entered.
                                            draftTime.value = draftTime.value.copy(time = shiftedInstant)
                                        }
                                    },
                                    modifier = Modifier
                                        .widthIn(min = 32.dp)
                                        .width(IntrinsicSize.Min)
                                        .semantics {
                                            // The field has no visible label of its own, so this
                                            // text is what accessibility services announce for it.
                                            contentDescription = daysInputLabel
                                        }
                                        .onFocusChanged { focusState ->
                                            isEditingDays.value = focusState.isFocused
                                            // When the field loses focus, the typed text, valid or
                                            // not, is replaced by the count derived from the draft
                                            // and the invalid flag is cleared, so an unparsable
                                            // entry is dropped instead of blocking confirm. Done
                                            // on the keyboard and the day and time taps all clear
                                            // focus, so each of them also ends up here.
                                            if (!focusState.isFocused) {
                                                daysText.value = TextFieldValue(
                                                    draftTime.value.daysSince(currentInstant.value, zoneId).toString()
                                                )
                                                hasInvalidDaysInput.value = false
                                            }
                                        },
                                    textStyle = MaterialTheme.typography.headlineSmall
                                        .copy(color = MaterialTheme.colorScheme.onSurface),
                                    keyboardOptions = KeyboardOptions(
                                        keyboardType = KeyboardType.Number,
                                        imeAction = ImeAction.Done
                                    ),
                                    keyboardActions = KeyboardActions(
                                        onDone = { focusManager.clearFocus(force = true) }
                                    ),
                                    singleLine = true
                                )
                                Text(
                                    text = afterDaysString,
                                    style = MaterialTheme.typography.headlineSmall
                                )
                            }
                        },
                        subtitle = {
                            // Only show the warning when the selected moment is not in the future or input is invalid.
                            if (draftTime.value.time <= currentInstant.value || hasInvalidDaysInput.value) {
                                // The not-future case and the invalid-input case share this one
                                // message.
                                Text(
                                    text = stringResource(
                                        R.string.scheduled_publish_time_dialog_error
                                    ),
                                    color = MaterialTheme.colorScheme.error
                                )
                            }
                        }
                    )
                }
                // Reset first drops focus so the days field resyncs on blur, then moves the draft
                // to the present second, clears the invalid flag and closes any open overlay
                // editor; the warning appears once the ticking clock passes that second.
                ComposerTimeConfirmationControls(
                    resetLabel = stringResource(R.string.scheduled_publish_time_dialog_now),
                    onReset = {
                        focusManager.clearFocus(force = true)
                        draftTime.value = draftTime.value.copy(
                            time = Instant.now().truncatedTo(ChronoUnit.SECONDS)
                        )
                        hasInvalidDaysInput.value = false
                        activeEditor.value = null
                    },
                    onConfirm = {
                        if (draftTime.value.time > currentInstant.value && !hasInvalidDaysInput.value) {
                            // Reached only when the draft is strictly after the latest tick of now
                            // and the days input is valid; otherwise the tap does nothing. Because
                            // the guard uses the ticked value, it can lag real time by up to a
                            // second.
                            requestClose {
                                // The draft is reported before onDismiss runs, so the caller
                                // receives the result before the cancel path fires.
                                onConfirm(draftTime.value.time)
                                onDismiss()
                            }
                        }
                    }
                )
            }
            // Overlays the sheet content, anchored to the bounds of the tapped headline part.
            activeEditor.value?.let { isDateEditor ->
                ComposerMomentEditor(
                    date = zoned,
                    showDatePicker = isDateEditor,
                    onDismiss = { activeEditor.value = null },
                    anchorBounds = editorAnchors[isDateEditor],
                    onDay = { date: LocalDate ->
                        draftTime.value = draftTime.value.copy(
                            time = zoned.with(date).toInstant()
                        )
                        hasInvalidDaysInput.value = false
                    },
                    onHour = { hour: Int ->
                        draftTime.value = draftTime.value.copy(
                            time = zoned.withHour(hour).toInstant()
                        )
                        hasInvalidDaysInput.value = false
                    },
                    onMinute = { minute: Int ->
                        draftTime.value = draftTime.value.copy(
                            time = zoned.withMinute(minute).toInstant()
                        )
                        hasInvalidDaysInput.value = false
                    }
                )
            }
        }
    }
}
