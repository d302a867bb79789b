/*
 * Composes the screens around a running experience session and its summary receipt.
 * GameSessionDetailPage takes its data from PlanetViewModel, either an activity's stored detail or
 * the current session. It then shows one of three things: a loading or error text, a ticking start
 * countdown that asks for fresh chapter detail once it reaches zero, or the step lists.
 * GameSessionDetailRibbonActions supplies the matching menu. The summary side turns a GameDetail
 * into a receipt card with a route drawing, distance, elapsed time and a date stamp. Saving
 * crosses composables through the activity-scoped MainViewModel: the ribbon menu raises
 * experienceSummarySaveRequest and StaticAdventureSummaryPage clears it and runs the save, so each
 * composable here that casts its context needs a MainActivity host.
 */
package com.eltatec.ui.component.main.screen

import com.dalbenex.eltatec.ui.component.main.screen.saveStaticAdventureToGallery
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Circle
import androidx.compose.material.icons.rounded.KeyboardArrowDown
import androidx.compose.material.icons.rounded.Menu
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCompositionContext
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.drawWithCache
import androidx.compose.ui.draw.rotate
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.BlendMode
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.CompositingStrategy
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.google.gson.Gson
import com.google.gson.JsonElement
import com.dalbenex.eltatec.R
import com.dalbenex.eltatec.data.model.DynamicLayout
import com.dalbenex.eltatec.data.model.websocket.ChapterDetail
import com.dalbenex.eltatec.data.model.websocket.GameDetail
import com.dalbenex.eltatec.data.model.websocket.SessionLocationDetail
import com.dalbenex.eltatec.data.model.websocket.StepDetail
import com.dalbenex.eltatec.ui.component.common.FcAnimatedMenuSection
import com.dalbenex.eltatec.ui.component.main.screen.GameSessionDetailRibbonMenuSection
import com.dalbenex.eltatec.ui.component.common.FcDropdownMenu
import com.dalbenex.eltatec.ui.component.common.FcDropdownMenuItem
import com.dalbenex.eltatec.ui.component.common.mainRibbonContentInset
import com.dalbenex.eltatec.ui.component.common.rememberStaggeredAppearanceReveal
import com.dalbenex.eltatec.ui.component.main.MainActivity
import com.dalbenex.eltatec.ui.component.main.MainViewModel
import com.dalbenex.eltatec.ui.component.main.PlanetViewModel
import com.dalbenex.eltatec.ui.component.main.isWideLayout
import com.dalbenex.eltatec.ui.component.main.sendChapterAction
import com.dalbenex.eltatec.ui.component.main.canUsePlanetActions
import com.dalbenex.eltatec.ui.component.main.leadingColumnWidth
import com.dalbenex.eltatec.ui.component.main.readableSideInset
import com.dalbenex.eltatec.ui.component.main.requestChapterDetail
import com.dalbenex.eltatec.ui.component.main.screen.StepsListLambda
import com.dalbenex.eltatec.ui.component.main.screen.playback.AdventureSummaryScreen
import com.dalbenex.eltatec.ui.component.main.screen.playback.PlaybackRibbonActions
import com.dalbenex.eltatec.ui.component.main.screen.playback.buildPlaybackScript
import com.dalbenex.eltatec.ui.component.theme.FcColors
import com.dalbenex.eltatec.ui.component.theme.fcOrnge
import com.dalbenex.eltatec.ui.component.theme.FcRadii
import com.dalbenex.eltatec.ui.component.theme.FcShadows
import com.dalbenex.eltatec.ui.component.theme.FcSpacing
import com.dalbenex.eltatec.ui.component.theme.FcTextStyle
import com.dalbenex.eltatec.ui.component.theme.SolarThemePalettes
import com.dalbenex.eltatec.ui.component.theme.fontFamilySimplifedChinese
import com.dalbenex.eltatec.ui.component.theme.scaledDimension
import com.dalbenex.eltatec.ui.component.theme.shadowBehind
import com.dalbenex.eltatec.ui.component.theme.createSquircleShape
import com.dalbenex.eltatec.ui.component.theme.textStyle
import com.dalbenex.eltatec.utils.ListItemDivider
import com.dalbenex.eltatec.utils.NavigationRibbonIconButton
import java.text.DateFormat
import java.time.OffsetDateTime
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.time.format.FormatStyle
import java.util.Date
import java.util.Locale
import java.util.Random
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * Shared by SummaryStamp, which sizes the stamp box to exactly this value, and by
 * SummaryReceiptCard, which reserves 0.72 of it (about 69 dp) as end padding on the title column
 * so the title and date stop short of the stamp.
 */
val stampSize = 96.dp

@Composable
private fun ActivityStartCountdown(
    viewModel: PlanetViewModel,
    code: String,
    startTime: String
) {
    // Holds the clock as snapshot state; each write from the loop below recomposes the countdown
    // text, so the display updates once per tick.
    val nowMs = remember { mutableLongStateOf(System.currentTimeMillis()) }
    // Keyed on the activity code, so switching to another activity cancels this loop and starts a
    // fresh one; leaving the composition cancels it as well.
    LaunchedEffect(code) {
        while (true) {
            nowMs.longValue = System.currentTimeMillis()
            // A null result here means no countdown is known for the code, and null never equals
            // 0L, so no refresh is attempted; only an exact zero goes on to the refresh check.
            val remaining = viewModel.chapterActivities.remainingCountdownSeconds(nowMs.longValue, code)
            if (remaining == 0L) {
                // Request the chapter detail once per activity code when the countdown has run out.
                val refreshRemaining =
                    viewModel.chapterActivities.remainingCountdownSeconds(System.currentTimeMillis(), code)
                // The second reading uses a fresh clock rather than nowMs, and the request goes
                // out only when adding the code to countdownRefreshes returns true.
                if (refreshRemaining == 0L && viewModel.chapterActivities.countdownRefreshes.add(code)) {
                    viewModel.requestChapterDetail(code)
                }
            }
            // One-second pacing, so the shown value can trail the real clock by up to a second.
            delay(1_000)
        }
    }
    // Read outside the effect so the text follows nowMs; a null countdown is shown as 00:00:00.
    val remainingSeconds = viewModel.chapterActivities.remainingCountdownSeconds(nowMs.longValue, code) ?: 0L
    // Bad backend times still show the remaining time, but without a date row.
    val parsedStartTime = runCatching { OffsetDateTime.parse(startTime) }.getOrNull()
    Column(
        modifier = Modifier
            .fillMaxSize()
            .padding(FcSpacing.loose),
        verticalArrangement = Arrangement.Center,
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        // The tnum font feature selects tabular digits, so the ticking clock keeps a fixed width
        // instead of shifting every second.
        Text(
            text = stringResource(
                R.string.sumire_activity_countdown_begins_in,
                activityCountdownText(remainingSeconds)
            ),
            color = FcColors.onBackground,
            style = MaterialTheme.typography.titleLarge.copy(fontFeatureSettings = "tnum"),
            textAlign = TextAlign.Center
        )
        // The start time is converted to the device's time zone and formatted as a medium date
        // with a short time in the device locale.
        parsedStartTime?.let { startInstant ->
            Text(
                text = startInstant
                    .atZoneSameInstant(ZoneId.systemDefault())
                    .format(DateTimeFormatter.ofLocalizedDateTime(FormatStyle.MEDIUM, FormatStyle.SHORT)),
                modifier = Modifier.padding(top = FcSpacing.tight),
                color = FcColors.onBackground.copy(alpha = 0.60f),
                style = MaterialTheme.typography.bodyMedium,
                textAlign = TextAlign.Center
            )
        }
    }
}

/**
 * Draws one finished step as an icon plus a timed title. The row is tappable, with no ripple, only
 * when onOpen is given. When canRespond is true, a short connector as wide as the icon slot is
 * added below the row.
 */
@Composable
internal fun CompletedStepRow(detail: StepDetail, canRespond: Boolean, onOpen: (() -> Unit)?) {
    // One width shared by the icon box and the connector, so the two stay aligned in the same
    // column.
    val iconSlot = scaledDimension(45.dp)
    Column {
        Row(
            Modifier
                .fillMaxWidth()
                .clickable(
                    interactionSource = remember { MutableInteractionSource() },
                    indication = null,
                    enabled = onOpen != null,
                    onClick = { onOpen?.invoke() }
                ),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(FcSpacing.tight)
        ) {
            Box(Modifier.size(iconSlot), contentAlignment = Alignment.Center) {
                Icon(
                    resolveIcon(Icons.Filled.Circle, detail.icon),
                    contentDescription = null,
                    Modifier.size(scaledDimension(17.dp)),
                    tint = FcColors.storylineEventIcon
                )
            }
            // A blank finish time produces no time label at all. Otherwise the three patterns are
            // tried in order with the device locale, and a value that none of them parses is shown
            // as the raw string.
            val storylineEventTime = detail.finishTime.takeIf { it.isNotBlank() }
                ?.let { value ->
                    listOf("yyyy-MM-dd HH:mm:ss", "yyyy-MM-dd'T'HH:mm:ssXXX", "yyyy-MM-dd'T'HH:mm:ss.SSSXXX")
                        .firstNotNullOfOrNull { pattern ->
                            runCatching {
                                java.text.SimpleDateFormat(pattern, java.util.Locale.getDefault()).parse(value)
                            }.getOrNull()
                        }?.let { parsed ->
                            val now = java.util.Calendar.getInstance()
                            // The comparison uses year plus day-of-year, so the same calendar day
                            // in a different year takes the date branch.
                            val target = java.util.Calendar.getInstance().apply { time = parsed }
                            // Events from today show only the time; older ones show the date and weekday.
                            if (now.get(java.util.Calendar.YEAR) == target.get(java.util.Calendar.YEAR) &&
                                now.get(java.util.Calendar.DAY_OF_YEAR) == target.get(java.util.Calendar.DAY_OF_YEAR)
                            ) {
                                java.text.SimpleDateFormat("HH:mm", java.util.Locale.getDefault()).format(parsed)
                            } else {
                                // Month/day with the short weekday and no year, so an event from
                                // an earlier year shows only month, day and weekday.
                                java.text.SimpleDateFormat("M/d EEE", java.util.Locale.getDefault()).format(parsed)
                            }
                        } ?: value
                }
            StorylineTextContent(
                storylineEventTime,
                AnnotatedString(detail.title),
                Modifier.weight(1f)
            )
        }
        if (canRespond) {
            TimelineConnector(
                Modifier.width(iconSlot).height(FcSpacing.tight),
                false
            )
        }
    }
}

/**
 * Lists the current chapter's steps in a squircle card. Each row is tappable when isStepEnabled
 * allows it (every step by default) and reports the step itself through onStepClick; the panel
 * keeps no state of its own.
 */
@Composable fun CurrentChapterPanel(
    steps: List<StepDetail>,
    onStepClick: (StepDetail) -> Unit,
    isStepEnabled: (StepDetail) -> Boolean = { true }
) {
    val iconSize = scaledDimension(45.dp)
    val shape = createSquircleShape(FcRadii.panel)
    // The Surface's own shadow is set to zero because shadowBehind draws the layer2 shadow using
    // the same squircle shape.
    Surface(
        Modifier
            .fillMaxWidth()
            .shadowBehind(FcShadows.layer2, createSquircleShape(FcRadii.panel)),
        shape = shape,
        color = FcColors.surface,
        shadowElevation = 0.dp
    ) {
        Column(Modifier.padding(FcSpacing.tight), verticalArrangement = Arrangement.spacedBy(FcSpacing.tight)) {
            Column(verticalArrangement = Arrangement.spacedBy(0.dp)) {
                steps.forEachIndexed { index, step ->
                    if (index > 0) {
                        // Short rail segment between consecutive steps.
                        Box(Modifier.size(iconSize, FcSpacing.tight), contentAlignment = Alignment.Center) {
                            Box(Modifier.size(2.dp, FcSpacing.tight).clip(androidx.compose.foundation.shape.CircleShape).background(MaterialTheme.colorScheme.onSurface.copy(alpha = 0.08f)))
                        }
                    }
                    // A disabled row looks the same as an enabled one; only the click is
                    // suppressed, since no indication is drawn either way.
                    val canOpen = isStepEnabled(step)
                    Row(Modifier.fillMaxWidth().heightIn(min = iconSize).clickable(interactionSource = remember { MutableInteractionSource() }, indication = null, enabled = canOpen) { onStepClick(step) }, verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(FcSpacing.tight)) {
                        Box(Modifier.size(iconSize), contentAlignment = Alignment.Center) { Icon(resolveIcon(Icons.Filled.Circle, step.icon), null, Modifier.size(scaledDimension(17.dp)), tint = fcOrnge.copy(alpha = 0.62f)) }
                        Text(step.title, Modifier.weight(1f), color = MaterialTheme.colorScheme.onSurface, style = MaterialTheme.typography.titleMedium.copy(fontFamily = fontFamilySimplifedChinese, fontWeight = FontWeight.SemiBold, fontSize = 17.sp, lineHeight = 22.sp))
                    }
                }
            }
        }
    }
}

/**
 * Hands loading to AdventureSummaryScreen, passing the activity-scoped MainViewModel and a
 * renderer that turns the loaded detail into StaticAdventureSummaryPage. The host must be
 * MainActivity; any other context makes the cast throw.
 */
@Composable fun ExperienceSummaryPage(
    viewModel: PlanetViewModel,
    sessionId: String? = null
) {
    val activity = LocalContext.current as MainActivity
    AdventureSummaryScreen(
        viewModel,
        androidx.lifecycle.viewmodel.compose.viewModel<MainViewModel>(activity),
        sessionId
    ) { detail -> StaticAdventureSummaryPage(detail) }
}

/**
 * Resolves the same activity-scoped MainViewModel as ExperienceSummaryPage, so the playback
 * actions operate on the state that page shows.
 */
@Composable fun ExperienceSummaryRibbonActions() {
    val activity = LocalContext.current as MainActivity
    val mainViewModel = androidx.lifecycle.viewmodel.compose.viewModel<MainViewModel>(activity)
    PlaybackRibbonActions(mainViewModel)
}

/**
 * With an activity code, reads that activity's detail from chapterActivities.details; otherwise
 * reads the current experience session. It then shows a loading or error text while the detail is
 * null, the start countdown for activities that cannot be entered and have no steps, or the steps
 * list in one or two columns. onOpenSummary, onEnterPlanetMap and onSidePanelLayoutChange pass
 * straight through into StepsListLambda.
 */
@Composable fun GameSessionDetailPage(
    viewModel: PlanetViewModel,
    onOpenSummary: () -> Unit,
    onEnterPlanetMap: () -> Unit,
    onSidePanelLayoutChange: (DynamicLayout) -> Unit = {},
    activityCodeOverride: String? = null
) {
    val detail = if (activityCodeOverride != null) {
        viewModel.chapterActivities.details[activityCodeOverride]
    } else {
        viewModel.experienceSessionDetail
    }
    // An empty string stands in when there is no session, and the reveal is remembered per session
    // id, so each detail without a session shares one key.
    val sessionId = detail?.session?.sessionId.orEmpty()
    val revealed = rememberStaggeredAppearanceReveal(key = sessionId)
    Surface(
        Modifier.fillMaxSize(),
        color = MaterialTheme.colorScheme.background
    ) {
        Column(
            Modifier.fillMaxSize().statusBarsPadding(),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start
        ) {
            // Pushes the content below the inset reserved for the main ribbon.
            Spacer(Modifier.height(mainRibbonContentInset()))
            val currentChapter = detail?.currentChapter
            val completedSteps = detail?.completedSteps.orEmpty()
            Box(Modifier.weight(1f), contentAlignment = Alignment.TopStart) {
                if (detail == null) {
                    Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                        // Only the activity path looks up a stored failure, showing that message
                        // dimmed instead of the loading text; without an override the plain
                        // loading text appears.
                        activityCodeOverride?.let { activityCode ->
                            val requestError = viewModel.chapterActivities.failures[activityCode]
                            Text(
                                text = requestError ?: stringResource(R.string.sumire_game_session_loading),
                                color = FcColors.onBackground.copy(alpha = 0.50f),
                                fontSize = 15.sp
                            )
                        } ?: Text(text = stringResource(R.string.sumire_game_session_loading))
                    }
                } else {
                    val activity = detail.activity
                    // An activity that cannot be entered yet and has no steps shows only its start countdown.
                    if (activityCodeOverride != null &&
                        activity?.canEnterChapters != true &&
                        currentChapter?.steps.isNullOrEmpty() &&
                        completedSteps.isEmpty()
                    ) {
                        // An empty start time is passed through as is; the countdown then shows
                        // without its date row.
                        ActivityStartCountdown(
                            viewModel,
                            activityCodeOverride,
                            detail.activity?.startTime.orEmpty()
                        )
                    } else {
                        // Arguments: modifier, show completed steps, show current chapter, side inset. The list takes
                        // the current chapter's flag first; its steps act on the activity (by its code) or on the session.
                        val stepsList: @Composable (Modifier, Boolean, Boolean, Dp) -> Unit =
                            { modifier, showCompleted, showCurrentChapter, sideInset ->
                                StepsListLambda(
                                    currentChapter ?: ChapterDetail(), activityCodeOverride, detail, completedSteps, viewModel,
                                    onOpenSummary, onSidePanelLayoutChange, onEnterPlanetMap, sessionId, revealed
                                )(modifier, showCurrentChapter, showCompleted, sideInset)
                            }

                        // Two columns only when the layout is wide and completed steps exist. The
                        // left column, leadingColumnWidth wide, holds completed steps only, and
                        // the right fills the rest with the current chapter only. Otherwise a
                        // single full-size list shows both, with readableSideInset adjusting the
                        // side margin.
                        if (isWideLayout() && completedSteps.isNotEmpty()) {
                            Row(Modifier.fillMaxSize(), verticalAlignment = Alignment.Top) {
                                stepsList(Modifier.width(leadingColumnWidth()).fillMaxHeight(), true, false, FcSpacing.pageMargin)
                                stepsList(Modifier.weight(1f).fillMaxHeight(), false, true, FcSpacing.pageMargin)
                            }
                        } else stepsList(
                            Modifier.fillMaxSize(),
                            true,
                            true,
                            readableSideInset(FcSpacing.pageMargin)
                        )
                    }
                }
            }
        }
    }
}

/**
 * Builds the session screen's menu from the activity-scoped view models, and always reads
 * experienceSessionDetail, even when the page is showing an activity override. Two flags drive it:
 * isOpen for the dropdown and isPublicChatOpen for the expandable planet-map section. The action
 * items shown here clear both flags before acting.
 */
@Composable fun GameSessionDetailRibbonActions() {
    val activity = LocalContext.current as MainActivity
    val viewModel = androidx.lifecycle.viewmodel.compose.viewModel<PlanetViewModel>(activity)
    val mainViewModel = androidx.lifecycle.viewmodel.compose.viewModel<MainViewModel>(activity)
    val detail = viewModel.experienceSessionDetail
    val sessionId = detail?.session?.sessionId.orEmpty()
    // The session items take actionsEnabled and are disabled while experienceControlLoading is
    // true; the save item does not take it.
    val actionsEnabled = viewModel.experienceControlLoading.not()
    // The MutableState objects are kept, not only the delegated vars, because
    // GameSessionDetailRibbonMenuSection receives them and closes the menu from inside its own
    // items.
    val openState = remember { mutableStateOf(false) }
    var isOpen by openState
    val publicChatOpenState = remember { mutableStateOf(false) }
    var isPublicChatOpen by publicChatOpenState
    Box(contentAlignment = Alignment.Center) {
        NavigationRibbonIconButton(
            icon = Icons.Rounded.Menu,
            contentDescription = stringResource(R.string.sumire_menu_open),
            onClick = {
                isOpen = true
            },
            alpha = if (isOpen) 0.5f else 1f
        )
        // Dismissing resets both flags, so the next opening starts with the planet-map section
        // collapsed.
        FcDropdownMenu(
            expanded = isOpen,
            onDismissRequest = {
                isOpen = false
                isPublicChatOpen = false
            },
            modifier = Modifier
        ) {
            // Session-bound items only appear once a session is known.
            if (sessionId.isNotBlank()) {
                FcDropdownMenuItem(
                    { Text(stringResource(R.string.sumire_experience_session_chat_title)) },
                    {
                        isOpen = false
                        isPublicChatOpen = false
                        // Sends the action string "CHAT" for this session id through
                        // sendChapterAction.
                        viewModel.sendChapterAction(sessionId, "CHAT")
                    },
                    enabled = actionsEnabled
                )
                ListItemDivider(0.dp)
                // This item does not act by itself; it toggles the section below, and its arrow
                // turns 180° while that section is open. It is enabled only when
                // canUsePlanetActions also allows it for this session.
                FcDropdownMenuItem(
                    { Text(stringResource(R.string.sumire_shell_planet_map)) },
                    { isPublicChatOpen = !isPublicChatOpen },
                    trailingIcon = {
                        Icon(
                            Icons.Rounded.KeyboardArrowDown,
                            contentDescription = null,
                            modifier = Modifier.rotate(if (isPublicChatOpen) 180f else 0f)
                        )
                    },
                    enabled = actionsEnabled && viewModel.canUsePlanetActions(sessionId)
                )
                FcAnimatedMenuSection(isPublicChatOpen) {
                    FcDropdownMenuItem(
                        { Text(stringResource(R.string.sumire_experience_linked_chapter_map)) },
                        {
                            isOpen = false
                            isPublicChatOpen = false
                            viewModel.openPlanetMap(sessionId)
                        },
                        enabled = actionsEnabled
                    )
                }
                // Leaving pauses the session; both menu flags close.
                with(GameSessionDetailRibbonMenuSection(actionsEnabled, viewModel, sessionId, openState, publicChatOpenState)) { invoke() }
                ListItemDivider(0.dp)
            }
            // Shown even without a session and never disabled. It only raises
            // experienceSummarySaveRequest; StaticAdventureSummaryPage watches that flag, clears
            // it and runs the gallery save.
            FcDropdownMenuItem(
                { Text(stringResource(R.string.sumire_playback_save)) },
                {
                    isOpen = false
                    isPublicChatOpen = false
                    mainViewModel.experienceSummarySaveRequest = true
                }
            )
        }
    }
}

/**
 * Getters rather than stored values, so each read returns FcColors as it is at that moment.
 */
private val SummaryCardColor: Color
    get() = FcColors.surface

private val SummaryInkColor: Color
    get() = FcColors.onSurface

private val SummaryStampColor: Color
    get() = FcColors.danger

/**
 * Turns the playback script's path into positions, then derives distance, elapsed time, the date
 * line and normalised route points before composing the card. With isGifExport the card uses a
 * white background and the day palette's ink, with no shadow, border or sheen, so an export looks
 * the same under any active theme.
 */
@Composable internal fun SummaryReceiptCard(detail: GameDetail, title: String, isGifExport: Boolean, modifier: Modifier) {
    // Each path point's time becomes text in the Asia/Shanghai zone; formatElapsedBetween later
    // parses that text back, and only the gap between the first and last times is used.
    val positions = buildPlaybackScript(detail, title).path.map { point ->
        SessionLocationDetail(
            point.place.lat,
            point.place.lng,
            "WGS84",
            java.time.Instant.ofEpochMilli(point.time)
                .atZone(java.time.ZoneId.of("Asia/Shanghai"))
                .format(java.time.format.DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss"))
        )
    }
    // Haversine distance along the route.
    val distance = positions.zipWithNext().sumOf { (a, b) ->
        val earth = 6_371_000.0
        val dLat = Math.toRadians(b.lat - a.lat)
        val dLng = Math.toRadians(b.lng - a.lng)
        val h = Math.sin(dLat / 2) * Math.sin(dLat / 2) +
            Math.cos(Math.toRadians(a.lat)) * Math.cos(Math.toRadians(b.lat)) *
            Math.sin(dLng / 2) * Math.sin(dLng / 2)
        // Segment lengths are summed, and with fewer than two positions the total becomes null, so
        // the metric hides. Example: two points 0.01° of latitude apart give 6,371,000 × 0.01 ×
        // π/180 ≈ 1,112 m, shown as "1.11 KM"; 850.4 m would show as "850 M". Locale.US keeps the
        // decimal point the same on every device.
        earth * 2 * Math.atan2(Math.sqrt(h), Math.sqrt(1 - h))
    }.takeIf { positions.size >= 2 }?.let { metres ->
        if (metres >= 1000) java.util.Locale.US.let { java.lang.String.format(it, "%.2f KM", metres / 1000) }
        else java.util.Locale.US.let { java.lang.String.format(it, "%.0f M", metres) }
    }
    // Prefers the route's first and last timestamps. If either fails to parse, or the span is not
    // positive, it falls back to the session's start and update times. With fewer than two
    // positions there is no elapsed value, even when the session times exist.
    val elapsed = if (positions.size >= 2) {
        formatElapsedBetween(
            positions.first().createTime,
            positions.last().createTime
        ) ?: formatElapsedBetween(detail.session.startTime, detail.session.updateTime)
    } else {
        null
    }
    val ink = if (isGifExport) SolarThemePalettes.day.onSurface else SummaryInkColor
    val dateText = run {
        val startTime = detail.session.startTime
        // A blank start time falls back to the update time; if that also fails to parse, the card
        // shows the current date in the device's LONG date style.
        val dateSource = if (startTime.isBlank()) detail.session.updateTime else startTime
        val dateFormat = DateFormat.getDateInstance(DateFormat.LONG, Locale.getDefault())
        val parsed = parseSummaryTimestamp(dateSource)
        if (parsed != null) dateFormat.format(Date(parsed)) else dateFormat.format(Date())
    }
    val routePoints = if (positions.size < 2) {
        emptyList()
    } else {
        // Each pair is built as (max, min), so first holds the maximum and second the minimum.
        val latRange = positions.minOf { it.lat }.let { min -> positions.maxOf { it.lat } to min }
        val lngRange = positions.minOf { it.lng }.let { min -> positions.maxOf { it.lng } to min }
        // The floor keeps the division finite when every point shares a latitude or longitude;
        // such points then land at x = 0.18 or y = 0.82 on that axis.
        val latSpan = (latRange.first - latRange.second).coerceAtLeast(0.000001)
        val lngSpan = (lngRange.first - lngRange.second).coerceAtLeast(0.000001)
        // Each axis is scaled by its own span, so the route fills the band in both directions
        // rather than keeping its true proportions. Example: latitudes from 30.00 to 30.10 put a
        // point at 30.05 at y = (1 − 0.5) × 0.64 + 0.18 = 0.50.
        positions.map { position ->
            // Normalize into the 0.18..0.82 band of the canvas, north at the top.
            val x = ((position.lng - lngRange.second) / lngSpan) * 0.64 + 0.18
            val y = (1.0 - ((position.lat - latRange.second) / latSpan)) * 0.64 + 0.18
            SummaryRoutePoint(
                x.toFloat(),
                y.toFloat()
            )
        }
    }
    val shape = createSquircleShape(FcRadii.panel)
    Surface(
        if (isGifExport) modifier else modifier.shadowBehind(FcShadows.layer2, shape),
        shape = shape,
        color = if (isGifExport) Color.White else SummaryCardColor,
        tonalElevation = 0.dp,
        border = if (isGifExport) null else BorderStroke(1.dp, ink.copy(alpha = 0.12f))
    ) {
        Box {
            Column(Modifier.padding(FcSpacing.loose), verticalArrangement = Arrangement.spacedBy(FcSpacing.tight)) {
                // The end padding keeps the title and date clear of the stamp that overlaps the
                // card's top-end corner.
                Column(
                    Modifier.fillMaxWidth().padding(end = stampSize * 0.72f),
                    verticalArrangement = Arrangement.spacedBy(FcSpacing.gridSeam)
                ) {
                    Text(
                        title,
                        color = ink,
                        style = FcTextStyle.LARGE.textStyle()
                    )
                    Text(
                        dateText,
                        color = ink.copy(alpha = 0.62f),
                        style = FcTextStyle.NORMAL.textStyle().copy(fontFamily = FontFamily.Monospace)
                    )
                }
                // With no route, a pending label appears above the canvas, which is still drawn as
                // an empty tinted square.
                if (routePoints.isEmpty()) Text(stringResource(R.string.sumire_receipt_route_pending), color = ink)
                RouteCanvas(
                    routePoints,
                    Modifier.fillMaxWidth().aspectRatio(1f).background(ink.copy(alpha = 0.035f), createSquircleShape(FcRadii.card)).padding(FcSpacing.tight),
                    ink
                )
                // The row appears when either metric exists, and the weighted spacer keeps elapsed
                // at the end even when distance is missing.
                if (distance != null || elapsed != null) Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.Top) {
                    distance?.let { SummaryMetric(ink, stringResource(R.string.sumire_receipt_distance), it) }
                    Spacer(Modifier.weight(1f))
                    elapsed?.let { SummaryMetric(ink, stringResource(R.string.sumire_receipt_elapsed), it, Alignment.End) }
                }
                SummaryDottedDivider(ink)
                Column(Modifier.fillMaxWidth(), horizontalAlignment = Alignment.CenterHorizontally, verticalArrangement = Arrangement.spacedBy(FcSpacing.gridSeam)) {
                    Text(
                        stringResource(R.string.sumire_receipt_snap_memories),
                        color = ink,
                        style = FcTextStyle.BOLD.textStyle()
                    )
                    Text(
                        stringResource(R.string.sumire_receipt_slogan),
                        color = ink.copy(alpha = 0.62f),
                        style = FcTextStyle.SMALL.textStyle().copy(fontFamily = FontFamily.Monospace)
                    )
                }
            }
            // Placed after the column inside the Box so it draws on top of the content, using the
            // same date line.
            SummaryStamp(
                dateText,
                Modifier.align(Alignment.TopEnd).padding(top = FcSpacing.gridSeam * 2, end = FcSpacing.gridSeam * 2)
            )
            // Drawn last so it covers the whole card, and left out of exports.
            if (!isGifExport) SummaryMetallicSheen(Modifier.matchParentSize())
        }
    }
}

/**
 * The phase cycles from 0 to 1 every two seconds, measured from the first frame seen. The Canvas
 * reads the phase only while drawing, so each frame triggers a redraw without recomposing. The
 * shift runs from 0 to width + height, sliding a diagonal band of light across the card from off
 * its left edge to past its right.
 */
@Composable internal fun SummaryMetallicSheen(modifier: Modifier = Modifier) {
    // Advance the sheen phase on every frame.
    val phase = remember { androidx.compose.runtime.mutableFloatStateOf(0f) }
    androidx.compose.runtime.LaunchedEffect(Unit) {
        var frame = Long.MIN_VALUE
        while (true) androidx.compose.runtime.withFrameNanos {
            // The first frame's time becomes the origin; Long.MIN_VALUE marks that no frame has
            // arrived yet.
            if (frame == Long.MIN_VALUE) frame = it
            // Example: 2.5 s after the origin gives 500,000,000 ns remaining after the modulo,
            // divided by 2e9, so the phase is 0.25.
            phase.floatValue = ((it - frame) % 2_000_000_000L) / 2_000_000_000f
        }
    }
    Canvas(modifier) {
        val shift = phase.floatValue * (size.width + size.height)
        drawRect(
            brush = androidx.compose.ui.graphics.Brush.linearGradient(
                colors = listOf(Color.Transparent, Color.White.copy(alpha = 0.34f), Color.Transparent),
                start = androidx.compose.ui.geometry.Offset(-size.width + shift, 0f),
                end = androidx.compose.ui.geometry.Offset(shift, size.height)
            ),
            blendMode = androidx.compose.ui.graphics.BlendMode.Screen
        )
    }
}

/**
 * Draws a ring with a label and the date, rotated by −12°, then erases 48 small specks from it so
 * the ink looks worn.
 */
@Composable internal fun SummaryStamp(dateText: String, modifier: Modifier = Modifier) {
    val label = stringResource(R.string.sumire_receipt_today)
    val ink = SummaryStampColor.copy(alpha = 0.5f)
    // The date seeds the worn-ink texture so each stamp stays stable across recompositions.
    val seed = dateText.hashCode()
    Box(
        modifier
            .size(stampSize)
            .rotate(-12f)
            .graphicsLayer { compositingStrategy = CompositingStrategy.Offscreen }
            .drawWithCache {
                // drawWithCache rebuilds the specks when the drawing size changes; the fixed seed
                // makes every rebuild produce the same positions, each speck up to 2 dp in radius.
                val random = Random(seed.toLong())
                val specks = List(48) {
                    Offset(random.nextFloat() * size.width, random.nextFloat() * size.height) to
                        random.nextFloat() * 2.dp.toPx()
                }
                onDrawWithContent {
                    // The content is drawn first so the specks have ink to remove.
                    drawContent()
                    for ((speckCenter, speckRadius) in specks) {
                        drawCircle(Color.Black, speckRadius, speckCenter, blendMode = BlendMode.DstOut)
                    }
                }
            },
        contentAlignment = Alignment.Center,
    ) {
        Canvas(Modifier.fillMaxSize()) {
            val strokeWidth = 2.dp.toPx()
            // The radius is reduced by a full stroke width; because the stroke is centred on the
            // radius, half a stroke of margin remains inside the box edge.
            drawCircle(ink, size.minDimension / 2f - strokeWidth, style = Stroke(width = strokeWidth))
        }
        Column(
            horizontalAlignment = Alignment.CenterHorizontally,
            verticalArrangement = Arrangement.spacedBy(FcSpacing.gridSeam)
        ) {
            // Up to two lines lets a longer localised label wrap once.
            Text(
                label.uppercase(Locale.getDefault()),
                color = ink,
                textAlign = TextAlign.Center,
                maxLines = 2,
                style = TextStyle(fontSize = 16.sp, fontWeight = FontWeight.Black, fontFamily = FontFamily.Monospace, letterSpacing = 0.sp, lineHeight = 19.sp)
            )
            Text(
                dateText,
                color = ink,
                textAlign = TextAlign.Center,
                maxLines = 1,
                style = TextStyle(fontSize = 10.sp, fontWeight = FontWeight.Black, fontFamily = FontFamily.Monospace, letterSpacing = 0.sp, lineHeight = 12.sp)
            )
        }
    }
}

/**
 * Places dots every 8 px with a 1.2 px radius, in raw pixels rather than dp. Example: a 320 px
 * width gives 40 dots at x = 0, 8, …, 312.
 */
@Composable @JvmName("SummaryDottedDivider") internal fun SummaryDottedDivider(ink: Color) {
    Canvas(Modifier.fillMaxWidth().height(8.dp)) {
        val y = size.height / 2f
        var x = 0f
        while (x < size.width) {
            drawCircle(ink, 1.2f, Offset(x, y))
            x += 8f
        }
    }
}

/**
 * Stacks a dimmed, uppercased label above a bold value, both in monospace; the copy replaces the
 * label's first font family. The alignment decides which edge both lines hug.
 */
@Composable @JvmName("SummaryMetric") internal fun SummaryMetric(ink: Color, label: String, value: String, alignment: Alignment.Horizontal = Alignment.Start) {
    Column(verticalArrangement = Arrangement.spacedBy(FcSpacing.gridSeam), horizontalAlignment = alignment) {
        Text(label.uppercase(java.util.Locale.getDefault()), color = ink.copy(alpha = 0.62f), style = TextStyle(fontFamily = fontFamilySimplifedChinese, fontWeight = FontWeight.Normal, fontSize = 12.sp, letterSpacing = 0.sp, lineHeight = 16.sp).copy(fontFamily = FontFamily.Monospace))
        Text(value, color = ink, style = FcTextStyle.BOLD.textStyle().copy(fontFamily = FontFamily.Monospace))
    }
}

/**
 * Points arrive as 0..1 fractions and are scaled to the canvas size. Each point draws its incoming
 * segment first and then its dot, so the dot covers the end of the line. An empty list draws
 * nothing.
 */
@Composable @JvmName("RouteCanvas") internal fun RouteCanvas(points: List<SummaryRoutePoint>, modifier: Modifier, ink: Color) {
    Canvas(modifier) {
        val square = androidx.compose.ui.geometry.Rect(
            left = 0f,
            top = 0f,
            right = size.width,
            bottom = size.height
        )
        // The divisor is clamped to at least 1, so a single point draws the smallest dot instead
        // of dividing by zero.
        points.forEachIndexed { index, point ->
            val current = androidx.compose.ui.geometry.Offset(
                x = square.left + square.width * point.x,
                y = square.top + square.height * point.y
            )
            if (index > 0) {
                val previousPoint = points[index - 1]
                val previous = androidx.compose.ui.geometry.Offset(
                    x = square.left + square.width * previousPoint.x,
                    y = square.top + square.height * previousPoint.y
                )
                drawLine(ink.copy(alpha = 0.22f), previous, current, strokeWidth = 1.5.dp.toPx())
            }
            // Dot radius grows along the route. On a 300 px canvas the first dot is 0.035 × 300 =
            // 10.5 px and the last is 0.085 × 300 = 25.5 px.
            drawCircle(ink, index.toFloat().div((points.size - 1).coerceAtLeast(1)).times(0.05f).plus(0.035f).times(size.minDimension), current)
        }
    }
}

/**
 * Shows the receipt card in a lazy list, or the loading text while the detail is null, and also
 * performs the save requested from the ribbon menu.
 */
@Composable internal fun StaticAdventureSummaryPage(detail: GameDetail?) {
    val context = LocalContext.current
    val activity = context as MainActivity
    val mainViewModel = androidx.lifecycle.viewmodel.compose.viewModel<MainViewModel>(activity)
    val scope = rememberCoroutineScope()
    val exportComposition = rememberCompositionContext()
    // Lets the save routine read the newest detail even if it changes while the save is running.
    val updatedDetail = rememberUpdatedState(detail)
    val isExporting = remember { mutableStateOf(false) }
    // A missing or blank game name falls back to the adventures tab label; this title is used both
    // on the card and by the save.
    val gameName = detail?.game?.name?.takeIf(String::isNotBlank) ?: stringResource(R.string.sumire_tab_adventures)
    val saveRequest = mainViewModel.experienceSummarySaveRequest
    // Keyed on the flag's value: raising it starts the effect, which clears the flag at once so
    // each request runs one save. The save is launched in the remembered scope rather than run
    // inside the effect, because clearing the flag can restart the effect, and any work inside it
    // would be cancelled.
    LaunchedEffect(saveRequest) {
        if (mainViewModel.experienceSummarySaveRequest) {
            mainViewModel.experienceSummarySaveRequest = false
            scope.launch { saveStaticAdventureToGallery(detail, mainViewModel, context, exportComposition, isExporting, updatedDetail, gameName) }
        }
    }
    Surface(Modifier.fillMaxSize(), color = MaterialTheme.colorScheme.background) {
        Column(Modifier.fillMaxSize().statusBarsPadding(), verticalArrangement = Arrangement.Top) {
            Spacer(Modifier.height(mainRibbonContentInset()))
            if (detail == null) Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) { Text(stringResource(R.string.sumire_game_session_loading)) }
            else LazyColumn(
                Modifier.fillMaxSize(),
                contentPadding = PaddingValues(FcSpacing.pageMargin, FcSpacing.pageMargin, FcSpacing.pageMargin, FcSpacing.pageMargin + drawerVisibleHeight())
            ) {
                item { SummaryReceiptCard(detail, gameName, false, Modifier) }
            }
        }
    }
}

/**
 * Returns null when either side fails to parse. Example: 3,725 s prints "01:02:05". Hours are not
 * folded into days, so 100 hours prints "100:00:00".
 */
private fun formatElapsedBetween(start: String, end: String): String? {
    val startMs = parseSummaryTimestamp(start) ?: return null
    val endMs = parseSummaryTimestamp(end) ?: return null
    // Integer division drops any partial second.
    val totalSeconds = (endMs - startMs) / 1000
    // Non-positive spans show no elapsed time.
    if (totalSeconds <= 0) return null
    return java.util.Locale.US.let {
        java.lang.String.format(
            it,
            "%02d:%02d:%02d",
            totalSeconds / 3600,
            (totalSeconds % 3600) / 60,
            totalSeconds % 60,
        )
    }
}

/**
 * Tries four patterns in order with Locale.US and returns epoch milliseconds from the first that
 * parses. SimpleDateFormat parses from the start and ignores trailing text, so the date-only
 * pattern accepts any value that begins with a year-month-day. The patterns without an offset read
 * the text in the device's time zone.
 */
private fun parseSummaryTimestamp(value: String): Long? {
    val raw = value.trim()
    if (raw.isEmpty()) return null
    return listOf("yyyy-MM-dd HH:mm:ss", "yyyy-MM-dd'T'HH:mm:ssXXX", "yyyy-MM-dd'T'HH:mm:ss.SSSXXX", "yyyy-MM-dd")
        .firstNotNullOfOrNull { pattern ->
            runCatching { java.text.SimpleDateFormat(pattern, java.util.Locale.US).parse(raw)?.time }.getOrNull()
        }
}

/**
 * Renders a countdown as a zero-padded HH:MM:SS clock, prefixed with the
 * number of days when at least one full day remains.
 */
@Composable
fun activityCountdownText(totalSeconds: Long): String {
    // Negative input clamps to zero, so an overdue countdown shows 00:00:00. Example: 90,061 s
    // gives 1 day, 1 h, 1 min, 1 s, so the clock "01:01:01" goes into the with-days string
    // together with days = 1.
    val safeSeconds = totalSeconds.coerceAtLeast(0L)
    val days = safeSeconds / 86_400L
    val hours = (safeSeconds % 86_400L) / 3_600L
    val minutes = (safeSeconds % 3_600L) / 60L
    val seconds = safeSeconds % 60L
    // Locale.ROOT keeps the same digit characters whatever the device locale.
    val clock = String.format(java.util.Locale.ROOT, "%02d:%02d:%02d", hours, minutes, seconds)
    return if (days > 0L) stringResource(R.string.sumire_activity_countdown_with_days, days, clock) else clock
}

/**
 * Returns a DynamicLayout only when mainAction is a JSON object that Gson can map. A missing,
 * non-object or malformed value gives null instead of throwing. A new Gson instance is created on
 * each call.
 */
internal fun parseDynamicLayout(step: StepDetail) =
    step.mainAction?.takeIf(JsonElement::isJsonObject)?.let { raw ->
        runCatching { Gson().fromJson(raw, DynamicLayout::class.java) }.getOrNull()
    }
