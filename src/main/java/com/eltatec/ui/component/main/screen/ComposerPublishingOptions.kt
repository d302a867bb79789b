/*
 * Renders two editable sentences that describe how a composed post is published: who can see it
 * (visibility and blocked-user handling), and when it goes out (now, at a scheduled time, or as a
 * draft). Each localized template holds `%N$s` placeholders. These are split into dimmed plain
 * words and bold tappable values. Tapping a value opens a dropdown whose choices call the view
 * model. The outer call, with isMeasurement true, owns the schedule sheet state and draws the
 * content twice: a hidden unscaled copy that fixes the layout size, and the visible scaled copy.
 */
package com.eltatec.ui.component.main.screen

import androidx.compose.animation.AnimatedContent
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.togetherWith
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.ProvideTextStyle
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.clearAndSetSemantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextMotion
import androidx.compose.ui.unit.sp
import com.dalbenex.eltatec.ui.component.common.FcDropdownMenu
import com.dalbenex.eltatec.ui.component.common.FcDropdownMenuItem
import com.dalbenex.eltatec.ui.component.main.MainViewModel
import com.dalbenex.eltatec.ui.component.theme.FcSpacing
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.time.format.FormatStyle

/**
 * Matches positional placeholders such as `%1$s` or `%12$s`; group 1 captures the digits, so
 * `%2$s` yields "2".
 */
private val PublicationPlaceholder = Regex("%(\\d+)\\\$s")

@Composable
internal fun ComposerPublishingOptions(
    main: MainViewModel,
    enabled: Boolean,
    scale: Float = 1f,
    isMeasurement: Boolean = true,
    onSchedule: () -> Unit,
) {
    // Both inner calls pass isMeasurement = false, so the recursion is exactly one level deep.
    // Both also receive showSchedule, so choosing the pick-time item in either copy opens the
    // sheet owned here.
    if (isMeasurement) {
        // The scheduled time sheet is drawn here; MainViewModelActionLambda kind 3 schedules the
        // chosen instant and hides the sheet.
        val scheduleSheetVisible = remember { mutableStateOf<Any?>(false) }
        // The state is typed Any?, so it is compared with true; any value other than true keeps
        // the sheet hidden.
        if (scheduleSheetVisible.value == true) {
            ScheduledPublishTimeSheet(
                initialInstant = main.composerPublicationSettings.scheduledTime,
                onConfirm = MainViewModelActionLambda(main, scheduleSheetVisible, 3),
                onDismiss = { scheduleSheetVisible.value = false },
            )
        }
        // Makes the sheet visible first, then still notifies the caller through its own
        // onSchedule.
        val showSchedule = { scheduleSheetVisible.value = true; onSchedule() }
        // Scale only lowers the font size, so the copy at scale 1 needs the most room. Stacking
        // both copies in one Box keeps the height steady while the visible copy shrinks. The
        // hidden copy is disabled, so its values cannot be clicked.
        Box(modifier = Modifier.fillMaxWidth()) {
            // Invisible full-scale copy reserves the largest size; the visible copy is drawn over it.
            Box(
                modifier = Modifier
                    .graphicsLayer { alpha = 0f }
                    .clearAndSetSemantics { },
            ) {
                ComposerPublishingOptions(
                    main = main,
                    enabled = false,
                    scale = 1f,
                    isMeasurement = false,
                    onSchedule = showSchedule,
                )
            }
            ComposerPublishingOptions(
                main = main,
                enabled = enabled,
                scale = scale,
                isMeasurement = false,
                onSchedule = showSchedule,
            )
        }
        // Everything below runs only in the two inner, non-measurement calls.
        return
    }
    val publication = main.composerPublicationSettings
    // The same label strings serve both as sentence values and as menu items, so the value shown
    // always matches the text of the chosen item.
    val visibilityEveryone = stringResource(2131952278)
    val visibilityFriends = stringResource(2131952276)
    val visibilityMissing = stringResource(2131952244)
    val blockedAfterAllowed = stringResource(2131952277)
    val blockedAllow = stringResource(2131952052)
    val scheduledMissing = stringResource(2131952282)
    val pickMenuAction = stringResource(2131952281)
    val saveDraftButton = stringResource(2131952235)

    // Type 0 shows the missing label and 2 shows friends; 1 and any other value fall back to
    // everyone.
    val visibilityValue = when (publication.visibilityType) {
        0 -> visibilityMissing
        2 -> visibilityFriends
        else -> visibilityEveryone
    }
    // Null when no time is set. Otherwise the time is formatted in the device's zone with the
    // short localized style; this nullness drives both the sentence choice and the menu selection
    // below.
    val scheduledTimePickerText = publication.scheduledTime?.let { time ->
        time.atZone(ZoneId.systemDefault())
            .format(DateTimeFormatter.ofLocalizedDateTime(FormatStyle.SHORT))
    }
    val visibilitySentence = stringResource(if (publication.excludeBlocked) 2131952267 else 2131952266)
    val blockedValue = if (publication.excludeBlocked) blockedAfterAllowed else stringResource(2131952217)
    // A draft wins over a scheduled time, which wins over publishing at once. For example, a draft
    // that also has a time set still gets the draft template.
    val scheduleSentence = stringResource(
        if (publication.saveAsDraft) {
            2131952234
        } else if (scheduledTimePickerText != null) {
            2131952241
        } else {
            2131952228
        },
    )
    val scheduledAction = if (publication.saveAsDraft) {
        stringResource(2131952236)
    } else {
        scheduledTimePickerText ?: scheduledMissing
    }
    val baseStyle = MaterialTheme.typography.titleLarge
    // Clamping keeps out-of-range input inside 15–17sp; for example, scale 0.5 gives 16sp and
    // scale 1.4 gives 17sp.
    val clampedScale = scale.coerceIn(0f, 1f)
    val fontSize = 15f + (2f * clampedScale)
    // Line height is scaled by the same ratio relative to 17sp, so text keeps its proportions as
    // it shrinks. Animated text motion avoids jitter while the size changes.
    val sentenceStyle = baseStyle.copy(
        fontSize = fontSize.sp,
        fontWeight = FontWeight.SemiBold,
        lineHeight = (baseStyle.lineHeight.value * fontSize / 17f).sp,
        textMotion = TextMotion.Animated,
    )
    ProvideTextStyle(value = sentenceStyle) {
        Column(
            modifier = Modifier.fillMaxWidth(),
            verticalArrangement = Arrangement.spacedBy(FcSpacing.tight),
        ) {
            // The lambda index is the placeholder number minus one, so 0 is the visibility value
            // (`%1$s`) and 1 is the blocked value (`%2$s`).
            PublicationSentence(
                enabled = enabled,
                template = visibilitySentence,
                values = listOf(
                    visibilityValue,
                    blockedValue,
                ),
            ) { index ->
                if (index == 0) {
                    // Visibility type 2 selects item 1 and type 1 selects item 0. Type 0 maps to
                    // -1, so no item is shown bold.
                    PublicationChoices(
                        enabled = enabled,
                        items = listOf(
                            visibilityEveryone,
                            visibilityFriends,
                        ),
                        selectedIndex = when (publication.visibilityType) {
                            2 -> 1
                            1 -> 0
                            else -> -1
                        },
                        isItemEnabled = { choiceIndex -> main.isVisibilityChoiceEnabled(choiceIndex) },
                        onSelect = { choiceIndex ->
                            when (choiceIndex) {
                                0 -> main.setVisibilityTypePublic()
                                1 -> main.setVisibilityTypeFriendsOnly()
                            }
                        },
                    )
                } else {
                    // Index 0 allows blocked users and index 1 excludes them, mirroring
                    // excludeBlocked.
                    PublicationChoices(
                        enabled = enabled,
                        items = listOf(
                            blockedAllow,
                            blockedAfterAllowed,
                        ),
                        selectedIndex = if (publication.excludeBlocked) 1 else 0,
                        onSelect = { choiceIndex ->
                            if (publication.excludeBlocked != (choiceIndex == 1)) {
                                // The view model offers only a toggle, so it is called only when
                                // the chosen state differs. With excludeBlocked false, choosing 1
                                // toggles it, while choosing 0 does nothing.
                                main.toggleExcludeBlocked()
                            }
                        },
                    )
                }
            }

            PublicationSentence(
                enabled = enabled,
                template = scheduleSentence,
                values = listOf(scheduledAction),
            ) { _ ->
                PublicationChoices(
                    enabled = enabled,
                    items = listOf(
                        scheduledMissing,
                        pickMenuAction,
                        saveDraftButton,
                    ),
                    selectedIndex = when {
                        // Uses the same precedence as scheduleSentence, so the bold item always
                        // agrees with the sentence shown.
                        publication.saveAsDraft -> 2
                        scheduledTimePickerText != null -> 1
                        else -> 0
                    },
                    onSelect = { choiceIndex ->
                        when (choiceIndex) {
                            0 -> main.setComposerScheduledTime(null)
                            // In the inner calls this is showSchedule, which opens the sheet held
                            // by the measurement call.
                            1 -> onSchedule()
                            2 -> main.setComposerSaveAsDraft(true)
                        }
                    },
                )
            }
        }
    }
}

@OptIn(ExperimentalLayoutApi::class)
@Composable
internal fun PublicationSentence(
    enabled: Boolean,
    template: String,
    values: List<String>,
    content: @Composable PublicationMenuScope.(Int) -> Unit,
) {
    val color = MaterialTheme.colorScheme.onSurface
    // Keys are compared by equality, so the fresh list built on each recomposition only triggers a
    // re-parse when its contents change.
    val lines = remember(template, values) { parsePublicationSentence(template, values) }
    FlowRow(modifier = Modifier.fillMaxWidth()) {
        // Each parsed row becomes one Row, so FlowRow wraps only between rows, never inside one. A
        // value stays together with the punctuation that follows it.
        for (line in lines) {
            Row(verticalAlignment = Alignment.Bottom) {
                for (word in line) {
                    when (word) {
                        is PublicationWord.Plain -> Text(
                            text = word.text,
                            color = color.copy(alpha = 0.6f),
                        )

                        is PublicationWord.Value -> PublicationValue(
                            enabled = enabled,
                            value = word,
                            color = color,
                        ) { close ->
                            content(PublicationMenuScope(close), word.index)
                        }
                    }
                }
            }
        }
    }
}

/**
 * Each value keeps its own expanded flag, so only one dropdown follows each tap. The menu content
 * receives a close callback that collapses that flag.
 */
@Composable
@JvmName("PublicationValue")
internal fun PublicationValue(
    enabled: Boolean,
    value: PublicationWord.Value,
    color: Color,
    content: @Composable (close: () -> Unit) -> Unit,
) {
    var expanded by remember { mutableStateOf(false) }
    // Restarts whenever enabled changes; disabling closes an open menu, and enabling again leaves
    // it closed.
    LaunchedEffect(enabled) {
        if (!enabled) {
            expanded = false
        }
    }
    Box {
        // Cross-fades whenever the value's text changes, for example after a new choice in the
        // menu.
        AnimatedContent(
            targetState = value.text,
            transitionSpec = { fadeIn() togetherWith fadeOut() },
            label = "PublicationValue",
        ) { text ->
            Text(
                text = text,
                modifier = Modifier.clickable(
                    interactionSource = remember { MutableInteractionSource() },
                    indication = null,
                    enabled = enabled,
                    role = Role.Button,
                    onClick = { expanded = true },
                ),
                color = color,
                fontWeight = FontWeight.Bold,
            )
        }
        // Dismissing the menu outside its items also collapses it.
        FcDropdownMenu(expanded, { expanded = false }) {
            content { expanded = false }
        }
    }
}

@Composable
internal fun PublicationMenuScope.PublicationChoices(
    enabled: Boolean,
    items: List<String>,
    selectedIndex: Int,
    isItemEnabled: (Int) -> Boolean = { true },
    onSelect: (Int) -> Unit,
) {
    // selectedIndex -1 matches no item, so nothing is bold. An item can be tapped only if the
    // whole control is enabled and isItemEnabled accepts its index.
    items.forEachIndexed { index, item ->
        FcDropdownMenuItem(
            text = {
                Text(
                    text = item,
                    fontWeight = if (index == selectedIndex) FontWeight.Bold else FontWeight.Normal,
                )
            },
            onClick = {
                close()
                if (enabled) {
                    // The menu is always closed first; the selection itself is forwarded only
                    // while enabled.
                    onSelect(index)
                }
            },
            enabled = enabled && isItemEnabled(index),
        )
    }
}

/**
 * Splits [template] into rows of words; `%N$s` placeholders become [PublicationWord.Value]s taken from [values].
 */
private fun parsePublicationSentence(template: String, values: List<String>): List<List<PublicationWord>> {
    val lines = ArrayList<List<PublicationWord>>()
    // Worked example: "Visible to %1$s, %2$s" with values ["A", "B"] gives rows ["Visible "], ["to
    // "], [A, ", "], [B]. An ASCII comma does not break, but the space after it does.
    var current = ArrayList<PublicationWord>()

    // Breaks a row after whitespace or a full-width comma so the flow layout can wrap there.
    fun appendPlain(text: String) {
        val builder = StringBuilder()
        for (ch in text) {
            builder.append(ch)
            if (ch.isWhitespace() || ch == '\uff0c') {
                current.add(PublicationWord.Plain(builder.toString()))
                lines.add(current)
                current = ArrayList()
                // Clearing the builder lets the rest of the text start a new word.
                builder.setLength(0)
            }
        }
        if (builder.isNotEmpty()) {
            current.add(PublicationWord.Plain(builder.toString()))
        }
    }

    var start = 0
    for (match in PublicationPlaceholder.findAll(template)) {
        appendPlain(template.substring(start, match.range.first))
        // Placeholder numbers are 1-based. `%0$s` gives -1, and numbers past the list's end find
        // no value, so those placeholders are dropped while the text around them stays.
        val index = match.groupValues[1].toInt() - 1
        val value = values.getOrNull(index)
        if (value != null) {
            current.add(PublicationWord.Value(index, value))
        }
        // The match range is inclusive, so plain text resumes just after the final `s`.
        start = match.range.last + 1
    }
    appendPlain(template.substring(start))
    // Words after the last break form the final row; an empty template yields no rows at all.
    if (current.isNotEmpty()) {
        lines.add(current)
    }
    return lines
}
