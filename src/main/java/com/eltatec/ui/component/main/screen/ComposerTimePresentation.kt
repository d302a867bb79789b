/*
 * Builds the Compose UI that shows and edits a composer's date and time. ComposerTimeHeader stacks
 * a label above caller-supplied headline and subtitle slots. ComposerMomentHeadline fills such a
 * slot with a relative day and a locale-formatted clock time, both tappable, and reports where
 * each sits on screen. ComposerMomentEditor takes a Rect as its popup anchor, so those reported
 * bounds can be passed straight in. It then opens either a date picker or a time picker. No state
 * is held here: every value comes in as a parameter and every change leaves through a callback.
 */
package com.eltatec.ui.component.main.screen

import android.text.format.DateFormat
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Add
import androidx.compose.material.icons.rounded.Remove
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.layout.boundsInRoot
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.clearAndSetSemantics
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.dalbenex.eltatec.R
import com.dalbenex.eltatec.ui.component.theme.FcColors
import com.dalbenex.eltatec.ui.component.theme.FcSpacing
import java.time.LocalDate
import java.time.ZonedDateTime
import java.time.format.DateTimeFormatter
import java.time.temporal.ChronoUnit

/**
 * Draws two round 44dp buttons at opposite ends of a full-width row. A minus icon fires onReset
 * and a plus icon fires onConfirm. The single enabled flag turns both on or off together.
 */
@Composable
fun ComposerTimeConfirmationControls(
    resetLabel: String,
    enabled: Boolean = true,
    onReset: () -> Unit,
    onConfirm: () -> Unit,
) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .padding(horizontal = 0.dp, vertical = FcSpacing.loose),
        horizontalArrangement = Arrangement.SpaceBetween,
        verticalAlignment = Alignment.Top,
    ) {
        // The circle is painted by a background modifier rather than the button's own colours, so
        // it stays onSurface even when the button is disabled.
        IconButton(
            onClick = onReset,
            modifier = Modifier
                .size(44.dp)
                .background(
                    color = FcColors.onSurface,
                    shape = CircleShape,
                ),
            enabled = enabled,
        ) {
            Icon(
                imageVector = Icons.Rounded.Remove,
                contentDescription = resetLabel,
                tint = FcColors.surface,
            )
        }

        IconButton(
            onClick = onConfirm,
            modifier = Modifier
                .size(44.dp)
                .background(
                    color = FcColors.onSurface,
                    shape = CircleShape,
                ),
            enabled = enabled,
        ) {
            Icon(
                imageVector = Icons.Rounded.Add,
                contentDescription = "Add Later",
                tint = FcColors.surface,
            )
        }
    }
}

/**
 * Sets a label above a headline slot and a subtitle slot. The header keeps a minimum height, so it
 * does not jump when the slot contents change size.
 */
@Composable
fun ComposerTimeHeader(
    label: String,
    modifier: Modifier = Modifier,
    headline: @Composable () -> Unit,
    subtitle: @Composable () -> Unit,
    ) {
    // A Box sizes itself to its largest child, so the real content is drawn over a blank column.
    // The header is then never shorter than the blank column, however short the headline and
    // subtitle are.
    Box(
        modifier = modifier.fillMaxWidth(),
        contentAlignment = Alignment.TopStart,
    ) {
        // Invisible placeholder that reserves the header's full height
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .clearAndSetSemantics { },
            verticalArrangement = Arrangement.spacedBy(FcSpacing.gridSeam),
            horizontalAlignment = Alignment.Start,
        ) {
            // The blank lines use the same styles and spacing as the label, a two-line headline
            // and a two-line subtitle, so together they reserve exactly that height.
            Text(text = " ", style = MaterialTheme.typography.bodySmall)
            Text(text = " \n ", style = MaterialTheme.typography.headlineSmall)
            Text(text = " \n ", style = MaterialTheme.typography.bodyLarge)
        }
        // This column holds the visible content and is drawn on top of the placeholder. If it
        // grows taller than the placeholder, the Box grows with it.
        Column(
            modifier = Modifier.fillMaxWidth(),
            verticalArrangement = Arrangement.spacedBy(FcSpacing.gridSeam),
            horizontalAlignment = Alignment.Start,
        ) {
            Text(
                text = label,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                style = MaterialTheme.typography.bodySmall,
            )
            Column(
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.Start,
            ) {
                headline()
                subtitle()
            }
        }
    }
}

/**
 * Shows the day, a separator dot and the clock time. Each value is a text the user can tap to edit
 * it, unless isEditable is false.
 */
@OptIn(ExperimentalLayoutApi::class)
@Composable
fun ComposerMomentHeadline(
    date: ZonedDateTime,
    today: LocalDate,
    dayLabel: String,
    timeLabel: String,
    isEditable: Boolean = true,
    subtitle: String = "",
    onDateBoundsChanged: (Rect) -> Unit = {},
    onTimeBoundsChanged: (Rect) -> Unit = {},
    onDay: () -> Unit,
    onTime: () -> Unit,
) {
    // FlowRow lets the time wrap onto a second line when the width is too narrow. The inner Row
    // keeps the subtitle, the day and the dot together on one line.
    FlowRow(
        horizontalArrangement = Arrangement.spacedBy(FcSpacing.gridSeam),
        verticalArrangement = Arrangement.spacedBy(0.dp),
    ) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            // An empty subtitle draws nothing, so the faded prefix appears only when one is given.
            if(subtitle.isNotEmpty()){
                Text(
                    text = subtitle,
                    color = FcColors.onBackground.copy(alpha = 0.4f),
                    style = MaterialTheme.typography.headlineSmall,
                )
            }
            // onGloballyPositioned reports the text's bounds in root coordinates after each
            // layout. The semantics label replaces the spoken text, and indication = null clicks
            // without a ripple.
            Text(
                text = composerDayText(date.toLocalDate(), today),
                modifier = Modifier
                    .onGloballyPositioned { coordinates -> onDateBoundsChanged(coordinates.boundsInRoot()) }
                    .semantics { contentDescription = dayLabel }
                    .clickable(
                        interactionSource = remember { MutableInteractionSource() },
                        indication = null,
                        enabled = isEditable,
                        onClick = onDay,
                    ),
                fontWeight = FontWeight.SemiBold,
                style = MaterialTheme.typography.headlineSmall,
            )
            Text(
                text = " · ",
                color = FcColors.onBackground.copy(alpha = 0.4f),
                style = MaterialTheme.typography.headlineSmall,
            )
        }
        Text(
            text = composerClockText(date),
            modifier = Modifier
                .onGloballyPositioned { coordinates -> onTimeBoundsChanged(coordinates.boundsInRoot()) }
                .semantics { contentDescription = timeLabel }
                .clickable(
                    interactionSource = remember { MutableInteractionSource() },
                    indication = null,
                    enabled = isEditable,
                    onClick = onTime,
                ),
            fontWeight = FontWeight.SemiBold,
            style = MaterialTheme.typography.headlineSmall,
        )
    }
}

/**
 * Opens a popup holding either the date picker or the time picker, chosen by showDatePicker. The
 * date picker gets a width of 296dp and the time picker 288dp.
 */
@Composable
fun ComposerMomentEditor(
    date: ZonedDateTime,
    showDatePicker: Boolean,
    onDismiss: () -> Unit,
    anchorBounds: Rect? = null,
    onDay: (LocalDate) -> Unit,
    onHour: (Int) -> Unit,
    onMinute: (Int) -> Unit,
) {
    ComposerPopup(
        onDismiss = onDismiss,
        width = if (showDatePicker) 296.dp else 288.dp,
        anchorRect = anchorBounds,
    ) { dismiss ->
        if (showDatePicker) {
            // The pickers receive the dismiss handle that the popup passes to its content, not
            // onDismiss directly. Closing from inside a picker therefore goes through the popup.
            ComposerSteppedDatePicker(
                selectedDate = date.toLocalDate(),
                onDateChange = onDay,
                onDismiss = dismiss,
            )
        } else {
            ComposerArcTimePicker(
                hour = date.hour,
                minute = date.minute,
                onHourChange = onHour,
                onMinuteChange = onMinute,
                onDismiss = dismiss,
            )
        }
    }
}

/**
 * Reads the composition locals for locale and context, so it can only be called from a composable.
 */
@Composable
fun composerClockText(date: ZonedDateTime): String {
    val locale = LocalConfiguration.current.locales[0]
    // The skeleton picks a 24-hour or 12-hour hour field to match the system setting.
    // getBestDateTimePattern then turns it into the locale's own field order and separators.
    val pattern = DateFormat.getBestDateTimePattern(
        locale,
        if (DateFormat.is24HourFormat(LocalContext.current)) "HHmm" else "hhmm",
    )
    return date.format(DateTimeFormatter.ofPattern(pattern, locale))
}

/**
 * Uses Today, Tomorrow and Yesterday for offsets 0, +1 and -1. Offsets of ±2 to ±6 give the
 * weekday name, and anything further gives a short locale date.
 */
@Composable
fun composerDayText(date: LocalDate, today: LocalDate): String {
    val locale = LocalConfiguration.current.locales[0]
    // The count is positive when date is after today. For example, today Monday and date Thursday
    // gives 3.
    val daysFromToday = ChronoUnit.DAYS.between(today, date)
    return when {
        daysFromToday == 0L -> stringResource(R.string.today)
        daysFromToday == 1L -> stringResource(R.string.tomorrow)
        daysFromToday == -1L -> stringResource(R.string.yesterday)
        // Only offsets 2 to 6 either way reach this branch, because the earlier cases have already
        // taken 0 and ±1. Ten days ahead falls through to the date format.
        daysFromToday in -6L..6L ->
            date.dayOfWeek.getDisplayName(java.time.format.TextStyle.FULL, locale)
        else -> {
            // The year is shown only when date falls in a different calendar year from today. A
            // date 300 days ahead but in the same year still omits it.
            val skeleton = if (date.year == today.year) "MMMd" else "yMd"
            val pattern = DateFormat.getBestDateTimePattern(locale, skeleton)
            date.format(DateTimeFormatter.ofPattern(pattern, locale))
        }
    }
}
