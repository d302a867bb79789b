/*
 * Builds the per-user relationship screen: a header ribbon that switches pages and offers actions,
 * and a body that animates between those pages. The user comes from `MainViewModel.addUser`, and
 * the current page is read from `relationshipPageIndices` keyed by `userCode`. Menu choices write
 * back through `persistRelationshipPage`, and the screen recomposes from that map. While this
 * screen is the top destination it publishes a page theme to the shared `SolarThemeController`.
 * Timeline times are parsed with the pattern `yyyy-MM-dd HH:mm:ss`, and any entry that fails to
 * parse is left out of date-based views.
 */
@file:JvmName("StoryLineScreenKt")

package com.eltatec.ui.component.main.screen

import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.relocation.BringIntoViewRequester
import androidx.compose.foundation.relocation.bringIntoViewRequester
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Download
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.blur
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.LocalFocusManager
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.rememberTextMeasurer
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.withStyle
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.lifecycle.viewmodel.compose.viewModel

import com.dalbenex.eltatec.R
import com.dalbenex.eltatec.data.model.User
import com.dalbenex.eltatec.data.model.websocket.TimelineResponse
import com.dalbenex.eltatec.ui.component.common.BlurReplaceAnimatedContent
import com.dalbenex.eltatec.ui.component.common.FcDropdownMenuItem
import com.dalbenex.eltatec.ui.component.common.FcAnimatedMenuSection
import com.dalbenex.eltatec.ui.component.main.MainViewModel
import com.dalbenex.eltatec.ui.component.main.RelationshipPageIndex
import com.dalbenex.eltatec.ui.component.main.getRelationshipFarewellPhase
import com.dalbenex.eltatec.ui.component.main.isWideLayout
import com.dalbenex.eltatec.ui.component.main.leadingColumnWidth
import com.dalbenex.eltatec.ui.component.main.layout.CompoundRibbonIndexMenu
import com.dalbenex.eltatec.ui.component.main.layout.RibbonPageMenuItem
import com.dalbenex.eltatec.ui.component.main.navigation.NavigationDestination
import com.dalbenex.eltatec.ui.component.main.screen.OverviewContentLambda
import com.dalbenex.eltatec.ui.component.main.screen.tree.RelationshipFarewellPhase
import com.dalbenex.eltatec.ui.component.main.screen.tree.RelationshipTreeSpecies
import com.dalbenex.eltatec.ui.component.theme.FcFontWeight
import com.dalbenex.eltatec.ui.component.theme.FcMotion
import com.dalbenex.eltatec.ui.component.theme.FcSpacing
import com.dalbenex.eltatec.ui.component.theme.FcTextStyle
import com.dalbenex.eltatec.ui.component.theme.SolarThemeController
import com.dalbenex.eltatec.ui.component.theme.textStyle
import com.dalbenex.eltatec.utils.ScreenWithGradientHeader

import java.time.LocalDate
import java.time.LocalDateTime
import java.time.format.DateTimeFormatter
import java.time.temporal.ChronoUnit
import java.util.Locale

import kotlinx.coroutines.launch

@Composable
fun StoryLineScreen(
    model: MainViewModel = viewModel()
) {
    // Collected as state, so a switch of the current user recomposes the whole screen and re-reads
    // that user's page index.
    val currentUser by model.addUser.collectAsState()
    // Each user keeps their own page, and a user with no stored entry opens on `OVERVIEW`.
    val selectedIndex = model.relationshipPageIndices[currentUser.userCode] ?: RelationshipPageIndex.OVERVIEW
    val treeSpecies = RelationshipTreeSpecies.fromServerValue(currentUser.treeSpecies)
    val season = SolarThemeController.season
    // Keyed by both species and season, so the theme is recomputed only when one of them changes,
    // not on every recomposition.
    val pageTheme = remember(treeSpecies, season) {
        treeSpecies.approvedColors(season).pageTheme
    }
    // Only when Storyline is the last entry of the destination stack does this screen own the
    // shared page theme; lying deeper in the stack does not count.
    val isStoryLineVisible = model.destinationStack.lastOrNull() == NavigationDestination.Storyline

    // Keyed on theme and visibility: a change disposes the old effect first (clearing the theme)
    // and then runs the new one (setting it again), so the controller never keeps a stale theme.
    DisposableEffect(pageTheme, isStoryLineVisible) {
        if (isStoryLineVisible) {
            SolarThemeController.pageTheme = pageTheme
        }
        onDispose {
            // Clears only if this effect set the value, so disposing while hidden leaves another
            // screen's theme untouched.
            if (isStoryLineVisible) {
                SolarThemeController.pageTheme = null
            }
        }
    }

    val userCode = currentUser.userCode
    DisposableEffect(userCode) {
        onDispose {
        }
    }

    ScreenWithGradientHeader(
        12.dp,
        header = { StoryLineRibbonActions() },
    ) { headerPadding ->
        BlurReplaceAnimatedContent(
            targetState = selectedIndex,
            label = "relationshipPage",
            initialScale = 1f
        ) { relationshipPage ->
            StoryLineRelationshipPage(relationshipPage, headerPadding, model, rememberUpdatedState(currentUser))
        }
    }

}

@Composable
fun StoryLineRibbonActions() {
    // Fetches the view model on its own rather than taking a parameter; it reads the same
    // `addUser` flow and page map as the screen body, so both agree on the user and page.
    val viewModel: MainViewModel = viewModel()
    val currentUser by viewModel.addUser.collectAsState()
    val selectedIndex = viewModel.relationshipPageIndices[currentUser.userCode] ?: RelationshipPageIndex.OVERVIEW
    // Everything in this block is keyed by `userCode`, so a user switch discards the remembered
    // expansion flags and both menu sections start collapsed.
    key(currentUser.userCode) {
        var expanded by remember { mutableStateOf(false) }
        // Held as a `MutableState` object as well as delegated, so the same state can be passed to
        // the species menu below while this block reads and toggles it.
        val treeMenu = remember { mutableStateOf(false) }
        var treeMenuExpanded by treeMenu
        // `rememberUpdatedState` gives the species menu a holder that always returns the newest
        // user without rebuilding the remembered state.
        val user = rememberUpdatedState(currentUser)
        CompoundRibbonIndexMenu(
            text = stringResource(pageTitleResId(selectedIndex)),
            allTexts = RelationshipPageIndex.entries.map { stringResource(pageTitleResId(it)) },
            indexMenu = { dismiss ->
                RelationshipPageIndex.entries.forEach { item ->
                    RibbonPageMenuItem(
                        text = stringResource(pageTitleResId(item)),
                        selected = item == selectedIndex,
                        onClick = {
                            dismiss()
                            viewModel.persistRelationshipPage(currentUser.userCode, item)
                        }
                    )
                }
            },
            actionsMenu = { dismiss ->
                FcDropdownMenuItem(
                    text = { Text(text = "赎回大树") },
                    onClick = {
                        dismiss()
                        viewModel.persistRelationshipPage(currentUser.userCode, selectedIndex)
                    }
                )
                if (selectedIndex == RelationshipPageIndex.OVERVIEW) {
                    // Every species is offered, the current one marked; choosing one saves it for
                    // this user.
                    val species = RelationshipTreeSpecies.fromServerValue(currentUser.treeSpecies)
                    // Opening the species section collapses the other expandable section, so at
                    // most one of the two is open at a time.
                    FcDropdownMenuItem(
                        text = { Text(text = "树种") },
                        onClick = {
                            treeMenuExpanded = !treeMenuExpanded
                            expanded = false
                        },
                        trailingIcon = { Text(text = if (treeMenuExpanded) "-" else "+") }
                    )
                    // The species list sits in an animated section that expands or collapses with
                    // `treeMenuExpanded`.
                    FcAnimatedMenuSection(treeMenuExpanded) {
                        StoryLineRibbonSpeciesMenu(species, dismiss, viewModel, treeMenu, user)
                    }
                }
                if (selectedIndex != RelationshipPageIndex.STORYLINE) {
                    // This section is offered on every page except `STORYLINE`, and its only entry
                    // jumps to `STORYLINE`.
                    FcDropdownMenuItem(
                        text = { Text(text = "更多") },
                        onClick = {
                            expanded = !expanded
                            treeMenuExpanded = false
                        },
                        trailingIcon = { Text(text = if (expanded) "-" else "+") }
                    )
                    // Choosing the entry dismisses the menu, resets `expanded` and persists
                    // `STORYLINE` as this user's page.
                    FcAnimatedMenuSection(expanded) {
                        FcDropdownMenuItem(
                            text = { Text(text = stringResource(pageTitleResId(RelationshipPageIndex.STORYLINE))) },
                            onClick = {
                                dismiss()
                                expanded = false
                                viewModel.persistRelationshipPage(currentUser.userCode, RelationshipPageIndex.STORYLINE)
                            }
                        )
                    }
                }
            },
            onDismiss = {
                expanded = false
                treeMenuExpanded = false
            }
        )
    }
}

/**
 * Renders the overview page for `currentUser`. It holds the editable intimacy text, focus,
 * scrolling and a bring-into-view requester, then lays out one shared content object side by side
 * on wide screens or stacked on narrow ones. A tap on blank space clears focus. `headerPadding`
 * and the drawer height are both added to the padding, so the content clears the header and the
 * drawer.
 */
@Composable
@JvmName("RelationshipOverview")
internal fun RelationshipOverview(
    currentUser: User,
    headerPadding: Dp,
    viewModel: MainViewModel,
) {
    val focusManager = LocalFocusManager.current
    // Keyed by `userCode` and `manualIntimacy`: the text field goes back to the formatted stored
    // value when the user changes or the stored value changes, and local edits survive other
    // recompositions.
    val manualIntimacyState = remember(currentUser.userCode, currentUser.manualIntimacy) {
        mutableStateOf(formatManualIntimacy(currentUser.manualIntimacy))
    }
    var manualIntimacy by manualIntimacyState
    val intimacyFocused = remember { mutableStateOf(false) }
    var hasEdited by remember { mutableStateOf(false) }
    val scrollState = rememberScrollState()
    val latestInteractionBringRequester = remember { BringIntoViewRequester() }
    val coroutineScope = rememberCoroutineScope()
    val textMeasurer = rememberTextMeasurer()
    val density = LocalDensity.current
    // Remembered once, so the formatter is not rebuilt on each recomposition.
    val dateFormatter = remember { DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss") }

    // Recomputed only when the raw time string changes; a missing or unparseable value yields
    // `null`, which later shows as a placeholder and hides the days summary.
    val lastInteractDate = remember(currentUser.lastInteractTime) {
        currentUser.lastInteractTime?.let { raw ->
            try {
                LocalDateTime.parse(raw, dateFormatter).toLocalDate()
            } catch (_: Throwable) {
                null
            }
        }
    }
    BoxWithConstraints(
        modifier = Modifier.fillMaxSize()
    ) {
        // In a narrow layout the column width is unused and set to 0.dp, because children fill the
        // width instead.
        val wideLayout = isWideLayout()
        // Side-by-side column width: half the free width, capped by the visible height
        val columnWidth = if (!wideLayout) {
            0.dp
        } else {
            // The first term splits the width left after three loose gaps between two columns; the
            // second is the height left after the header, the drawer and four loose gaps.
            // `coerceAtLeast` stops a negative width on very small windows.
            minOf(
                (maxWidth - FcSpacing.loose * 3) / 2,
                maxHeight - headerPadding - drawerVisibleHeight() - FcSpacing.loose * 4
            ).coerceAtLeast(0.dp)
        }
        // `imePadding` is applied before `verticalScroll`, so the scrollable area shrinks above
        // the keyboard. The indication-free clickable clears focus, which closes the keyboard,
        // when the background is tapped.
        val contentModifier = Modifier
            .fillMaxSize()
            .imePadding()
            .verticalScroll(scrollState)
            .clickable(
                interactionSource = remember { MutableInteractionSource() },
                indication = null,
                onClick = {
                    focusManager.clearFocus()
                }
            )
            .padding(
                start = 24.dp,
                top = FcSpacing.loose + headerPadding,
                end = 24.dp,
                bottom = FcSpacing.loose + drawerVisibleHeight()
            )

        val overviewContent: @Composable () -> Unit = {
            Column(
                modifier = if (wideLayout) Modifier.width(columnWidth) else Modifier.fillMaxWidth(),
                verticalArrangement = Arrangement.spacedBy(FcSpacing.loose),
                horizontalAlignment = Alignment.Start
            ) {
                RelationshipConnectionSummary(
                    days = lastInteractDate?.let { ChronoUnit.DAYS.between(it, LocalDate.now()) },
                    logs = currentUser.timeline.size
                )
                Box(
                    modifier = Modifier.clickable {
                        hasEdited = true
                        coroutineScope.launch {
                            latestInteractionBringRequester.bringIntoView()
                        }
                    }
                ) {
                    LetteredStatRow(
                        value = "当前关系亲密度:",
                        suffix = manualIntimacy
                    )
                }
                LetteredStatRow(
                    value = "最后一次聊天记录：",
                    suffix = lastInteractDate
                        ?.let { date -> "${date.year}.${date.monthValue}.${date.dayOfMonth}" }
                        ?: "-",
                    placeholder = lastInteractDate == null
                )
                if (hasEdited) {
                    OutlinedTextField(
                        value = manualIntimacy,
                        onValueChange = {
                            manualIntimacy = it
                        },
                        singleLine = true,
                        textStyle = ledgerStyle(),
                        modifier = Modifier
                            .fillMaxWidth()
                            .bringIntoViewRequester(latestInteractionBringRequester)
                    )
                }
            }
        }
        // Every piece of overview state is handed to one content object, so the wide `Row` and the
        // narrow `Column` below render the same content and only the container differs.
        val overview = OverviewContentLambda(viewModel, currentUser, wideLayout, columnWidth, density, lastInteractDate,
            manualIntimacyState, textMeasurer, latestInteractionBringRequester, focusManager, coroutineScope, intimacyFocused)
        // In a wide layout the columns are centred horizontally with three loose gaps between them
        // and centred vertically.
        if (wideLayout) {
            Row(
                modifier = contentModifier,
                horizontalArrangement = Arrangement.spacedBy(FcSpacing.loose * 3, Alignment.CenterHorizontally),
                verticalAlignment = Alignment.CenterVertically
            ) {
                overview()
            }
        } else {
            Column(
                modifier = contentModifier,
                verticalArrangement = Arrangement.spacedBy(FcSpacing.loose),
                horizontalAlignment = Alignment.Start
            ) {
                overview()
            }
        }
    }
}


/**
 * Shows a days-since-last-interaction line, only when `days` is known, followed by a line with the
 * number of timeline logs. Both strings come from formatted resources and go through
 * `RelationshipSummaryLine`, so any `**` segments in them are shown bold.
 */
@Composable
internal fun RelationshipConnectionSummary(
    days: Long?,
    logs: Int,
) {
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .padding(bottom = FcSpacing.loose),
        verticalArrangement = Arrangement.spacedBy(FcSpacing.extraLine),
        horizontalAlignment = Alignment.Start
    ) {
        if (days != null) {
            RelationshipSummaryLine(
                text = stringResource(2131952953, days)
            )
        }
        RelationshipSummaryLine(
            text = stringResource(2131952954, logs)
        )
    }
}

/**
 * Precision drops as the value grows: at least 100 is truncated, 10 to just under 100 keeps one
 * decimal, and below 10 keeps two. Trailing zeros are then trimmed. For example, 123.9 gives
 * "123", 12.34 gives "12.3", 15.0 gives "15", 3.5 gives "3.5", and 9.999 rounds to "10".
 */
internal fun formatManualIntimacy(value: Double): String = when {
    value >= 100.0 -> {
        value.toInt().toString()
    }
    value >= 10.0 -> {
        // `Locale.ROOT` keeps a `.` decimal separator on every device, which the `.0` and
        // trailing-zero trimming depend on.
        String.format(Locale.ROOT, "%.1f", value).let {
            if (it.endsWith(".0")) it.dropLast(2) else it
        }
    }
    else -> {
        String.format(Locale.ROOT, "%.2f", value)
            .let { if (it.contains(".")) it.trimEnd('0').trimEnd('.') else it }
    }
}

/**
 * Renders the recent-interactions page: a 35-day calendar of days with logs beside (wide layout)
 * or above (narrow) the logs of the chosen day. The calendar fades out while a farewell is
 * releasing, and the farewell actions call the view model with this user's code.
 */
@Composable
@JvmName("RecentInteractions")
internal fun RecentInteractions(
    user: User,
    headerPadding: Dp,
    viewModel: MainViewModel,
) {
    // Reset to `null` when the user changes, so a day picked for one user is never applied to
    // another.
    var selectedDate by remember(user.userCode) { mutableStateOf<LocalDate?>(null) }
    // With no day chosen the list is empty. Otherwise it keeps the timeline entries whose time
    // parses to that date, and entries that fail to parse are left out.
    val logsForSelectedDate = remember(user.timeline, selectedDate) {
        val date = selectedDate ?: return@remember emptyList()
        user.timeline.filter {
            try {
                val dateFormatter = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss")
                val dt = LocalDateTime.parse(it.time, dateFormatter)
                dt.toLocalDate() == date
            } catch (_: Throwable) {
                false
            }
        }
    }
    // The farewell phase drives two things: the alpha animation below, and the loading state of
    // the farewell button (`ENTERING`).
    val farewellPhase = viewModel.getRelationshipFarewellPhase(user.userCode)
    // The alpha springs to 0 while `RELEASING` and back to 1 in every other phase.
    val farewellContentAlpha by animateFloatAsState(
        targetValue = if (farewellPhase == RelationshipFarewellPhase.RELEASING) 0f else 1f,
        animationSpec = FcMotion.springSpecWithDefaults(FcMotion.Movement.Small),
        label = "recentInteractionsFarewell"
    )
    val isWide = isWideLayout()
    val gridWidth = leadingColumnWidth()
    BoxWithConstraints(
        modifier = Modifier.fillMaxSize()
    ) {
        // The grid's column width is the leading column minus the page margin and half the seam
        // between columns.
        val overviewContentWidth = gridWidth - FcSpacing.pageMargin - FcSpacing.gridSeam / 2
        // This is the vertical room left after the header, the drawer and four loose gaps. For
        // example, with a 420dp column and 300dp of height the grid gets 300dp; when both exceed
        // 384dp the cap of 384dp applies.
        val availableHeight = maxHeight - headerPadding - drawerVisibleHeight() - FcSpacing.loose * 4
        // The calendar stays square: no wider than its column, no taller than the free height
        val gridMaxWidth = minOf(overviewContentWidth, availableHeight, 384.dp).coerceAtLeast(0.dp)
        val contentModifier = Modifier
            .fillMaxSize()
            .verticalScroll(rememberScrollState())
            .padding(
                start = FcSpacing.pageMargin,
                top = FcSpacing.pageMargin + headerPadding,
                end = FcSpacing.pageMargin,
                bottom = FcSpacing.pageMargin + drawerVisibleHeight()
            )

        val gridContent: @Composable (Modifier) -> Unit = { childModifier ->
            InteractionCalendarGrid(
                logs = user.timeline,
                recordedDates = user.timeline.mapNotNull { log ->
                    try {
                        val dateFormatter = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss")
                        LocalDateTime.parse(log.time, dateFormatter).toLocalDate()
                    } catch (_: Throwable) {
                        null
                    }
                },
                selectedDate = selectedDate,
                onDateSelected = { selectedDate = it },
                windowBlur = viewModel.windowBlur,
                onEnterFarewell = { viewModel.enterRelationshipFarewell(user.userCode) },
                isEnterFarewellLoading = farewellPhase == RelationshipFarewellPhase.ENTERING,
                onGenerateFarewellNote = { viewModel.downloadFarewellNote(user.userCode) },
                onAnimateDownloadFarewellNote = { viewModel.downloadFarewellNote(user.userCode) },
                contentAlpha = farewellContentAlpha,
                isWhole = true,
                modifier = childModifier
            )
        }
        // With no day chosen a prompt is shown; otherwise the chosen day's logs are listed, which
        // may be an empty list.
        val dayDetailContent: @Composable (Modifier) -> Unit = { childModifier ->
            when (selectedDate) {
                null -> {
                    Box(
                        modifier = childModifier,
                        contentAlignment = Alignment.TopCenter
                    ) {
                        Text(
                            text = "选择一个有记录的日期然后点击",
                            style = overviewBodyStyle().copy(textAlign = TextAlign.Center)
                        )
                    }
                }

                else -> {
                    DayInteractionDetail(
                        logs = logsForSelectedDate,
                        isWhole = true,
                        modifier = childModifier
                    )
                }
            }
        }
        if (isWide) {
            Row(
                modifier = contentModifier,
                horizontalArrangement = Arrangement.spacedBy(FcSpacing.loose * 2),
                verticalAlignment = Alignment.Top
            ) {
                // In a wide layout the calendar gets the square-limited width and the day detail
                // takes all remaining width.
                gridContent(Modifier.width(gridMaxWidth))
                dayDetailContent(Modifier.weight(1f))
            }
        } else {
            Column(
                modifier = contentModifier,
                verticalArrangement = Arrangement.spacedBy(FcSpacing.extraLine),
                horizontalAlignment = Alignment.Start
            ) {
                // In a narrow layout both parts are stacked, with no width limit set here.
                gridContent(Modifier)
                dayDetailContent(Modifier)
            }
        }
    }

}

/** The last five weeks as a calendar (recorded days can be picked), the log count and the farewell actions. */
@Composable
private fun InteractionCalendarGrid(
    logs: List<TimelineResponse>,
    recordedDates: List<LocalDate>,
    selectedDate: LocalDate?,
    onDateSelected: (LocalDate) -> Unit,
    windowBlur: Boolean,
    onEnterFarewell: () -> Unit,
    isEnterFarewellLoading: Boolean,
    onGenerateFarewellNote: () -> Unit,
    onAnimateDownloadFarewellNote: () -> Unit,
    contentAlpha: Float,
    isWhole: Boolean,
    modifier: Modifier = Modifier,
) {
    // A set gives a fast membership test per cell and merges days that have several logs.
    val recorded = remember(recordedDates) { recordedDates.toSet() }
    val today = LocalDate.now()
    // Thirty-five days, oldest first: `today` minus 34 days up to `today`. It is recomputed only
    // when `LocalDate.now()` returns a new day during a recomposition.
    val days = remember(today) { (34 downTo 0).map { today.minusDays(it.toLong()) } }
    val accent = MaterialTheme.colorScheme.onBackground
    Column(
        modifier = (if (isWhole) modifier.fillMaxWidth() else modifier)
            .graphicsLayer { alpha = contentAlpha }
            .blur(if (windowBlur) FcSpacing.gridSeam else 0.dp),
        verticalArrangement = Arrangement.spacedBy(FcSpacing.gridSeam),
    ) {
        // Five rows of seven days. Rows begin on whatever weekday falls 34 days before today, so a
        // column does not stand for a fixed weekday.
        days.chunked(7).forEach { week ->
            Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(FcSpacing.gridSeam)) {
                week.forEach { day ->
                    val isRecorded = day in recorded
                    Box(
                        modifier = Modifier
                            .weight(1f)
                            .aspectRatio(1f)
                            .background(
                                accent.copy(alpha = if (day == selectedDate) 0.6f else if (isRecorded) 0.25f else 0.04f),
                                CircleShape
                            )
                            .clickable(enabled = isRecorded) { onDateSelected(day) },
                        contentAlignment = Alignment.Center
                    ) {
                        Text(text = day.dayOfMonth.toString(), style = overviewBodyStyle())
                    }
                }
            }
        }
        // This counts every log, including ones older than the 35 shown days and ones whose time
        // failed to parse.
        Text(text = stringResource(R.string.storyline_interactions_logged, logs.size.toString()), style = overviewBodyStyle())
        Row(verticalAlignment = Alignment.CenterVertically) {
            // The button is disabled while the farewell is `ENTERING` and shows a small progress
            // indicator in place of its label.
            TextButton(onClick = onEnterFarewell, enabled = !isEnterFarewellLoading) {
                if (isEnterFarewellLoading) CircularProgressIndicator(Modifier.size(FcSpacing.loose)) else Text("Farewell")
            }
            TextButton(onClick = onGenerateFarewellNote) { Text("Farewell note") }
            IconButton(onClick = onAnimateDownloadFarewellNote) { Icon(Icons.Rounded.Download, contentDescription = null) }
        }
    }
}

/** The selected day's interactions, one line each: time and event. */
@Composable
private fun DayInteractionDetail(
    logs: List<TimelineResponse>,
    isWhole: Boolean,
    modifier: Modifier = Modifier,
) {
    Column(
        modifier = if (isWhole) modifier.fillMaxWidth() else modifier,
        verticalArrangement = Arrangement.spacedBy(FcSpacing.gridSeam)
    ) {
        if (logs.isEmpty()) Text(text = stringResource(R.string.overview_day_empty), style = overviewBodyStyle())
        // `substringAfter(' ')` drops the date and keeps the time part. A time with no space is
        // shown whole, because `substringAfter` returns the full string when the delimiter is
        // missing.
        logs.forEach { log ->
            Text(text = "${log.time.substringAfter(' ')}  ${log.event}", style = overviewBodyStyle())
        }
    }
}

/**
 * The `when` is an expression over the enum with no `else`, so adding a page index without a title
 * fails to compile until a resource is mapped here.
 */
private fun pageTitleResId(index: RelationshipPageIndex): Int = when (index) {
  RelationshipPageIndex.OVERVIEW -> R.string.user_label_overview
  RelationshipPageIndex.RECENT_INTERACTIONS -> R.string.user_label_recent_interactions
  RelationshipPageIndex.STORYLINE -> R.string.user_label_storyline
}

@Composable
fun RelationshipSummaryLine(text: String) {
    // The plain text is drawn at 0.6 alpha, and the bold segments are drawn at full `onBackground`
    // colour so they stand out.
    val onBackground = MaterialTheme.colorScheme.onBackground
    val dimOnBackground = onBackground.copy(alpha = 0.6f)
    Text(
        text = buildAnnotatedString {
            // Segments wrapped in **...** are shown bold
            val regex = Regex("\\*\\*(.*?)\\*\\*")
            var currentPos = 0
            regex.findAll(text).forEach { match ->
                append(text.substring(currentPos, match.range.first))
                withStyle(SpanStyle(fontWeight = FcFontWeight.bold, color = onBackground)) {
                    append(match.groupValues[1])
                }
                // `range.last` is inclusive, so adding 1 resumes just after the closing `**`.
                currentPos = match.range.last + 1
            }
            // Appends any text after the last match. With no matches at all, the whole string is
            // appended here unchanged.
            if (currentPos < text.length) {
                append(text.substring(currentPos))
            }
        },
        color = dimOnBackground,
        style = FcTextStyle.LARGE.textStyle()
    )
}

/**
 * Monospace keeps the digits in the ledger rows at equal width, so values of the same length line
 * up.
 */
@Composable
internal fun ledgerStyle(): TextStyle = overviewBodyStyle().copy(fontFamily = FontFamily.Monospace)

@Composable
internal fun LetteredStatRow(
    label: String? = null,
    value: String,
    suffix: String,
    placeholder: Boolean = false,
) {
    // A null label is dropped, so the left text is just `value`; with a label it becomes label,
    // space, value.
    val textToShow = listOfNotNull(label, value).joinToString(" ")
    val alignedMain = MaterialTheme.colorScheme.onBackground
    val alignedSub = MaterialTheme.colorScheme.onBackground

    Row(verticalAlignment = Alignment.Bottom) {


        Text(

            text = textToShow,

            color = alignedMain,
            style = ledgerStyle()
        )
        // Weight 1 makes the dotted line fill all space between the left text and the suffix,
        // which pushes the suffix to the row's end.
        DottedLine(
            Modifier
                .weight(1f)
                .padding(
                    horizontal = FcSpacing.gridSeam,
                    vertical = FcSpacing.gridSeam
                )
        )
        // With `placeholder` set, the suffix is dimmed to 0.6 alpha, for example the "-" shown
        // when no last interaction date is known.
        Text(
            text = suffix,
            color = alignedSub.copy(alpha = if (placeholder) 0.6f else 1f),
            style = ledgerStyle(),
        )
    }

}
