/*
 * Renders a home screen that pairs a notification panel with a scrollable timeline of events, and
 * draws rows of live activities. HomeScreen picks a two-column or single-column arrangement, asks
 * the planet view model to refresh once home is current and ready, and hands the main view model's
 * timelines to TimelineScreen. TimelineScreen turns those timelines into presentation rows and
 * keeps scroll, expanded folds and first-appearance state per key inside the main view model. It
 * feeds the rows to a lazy list and a date scrubber. Each entry is drawn by TimelineItemRow, whose
 * leading slot, bold spans, time label and click action come from the event type and from the
 * extension helpers at the end.
 */
package com.eltatec.ui.component.main.screen

import android.animation.ValueAnimator
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.outlined.DirectionsWalk
import androidx.compose.material.icons.outlined.ChatBubbleOutline
import androidx.compose.material.icons.outlined.Circle
import androidx.compose.material.icons.outlined.ConnectWithoutContact
import androidx.compose.material.icons.outlined.FilterVintage
import androidx.compose.material.icons.outlined.Forum
import androidx.compose.material.icons.outlined.Groups
import androidx.compose.material.icons.outlined.Map
import androidx.compose.material.icons.outlined.PersonAdd
import androidx.compose.material.icons.outlined.Phone
import androidx.compose.material.icons.outlined.PinDrop
import androidx.compose.material.icons.outlined.Videocam
import androidx.compose.material.icons.rounded.LocationOn
import androidx.compose.material.icons.rounded.PinDrop as PinDropRounded
import androidx.compose.material3.Icon
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.derivedStateOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.clipToBounds
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.withStyle
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.lifecycle.ViewModelStoreOwner
import androidx.lifecycle.viewmodel.compose.viewModel
import com.dalbenex.eltatec.data.model.websocket.RealtimeActivityItem
import com.dalbenex.eltatec.data.model.websocket.TimelineResponse
import com.dalbenex.eltatec.ui.component.chat.ChatPresentationState
import com.dalbenex.eltatec.ui.component.chat.ChatViewModel
import com.dalbenex.eltatec.ui.component.common.AvatarActionMenu
import com.dalbenex.eltatec.ui.component.common.ScrollTransitionContainer
import com.dalbenex.eltatec.ui.component.common.rememberStaggeredAppearanceReveal
import com.dalbenex.eltatec.ui.component.common.rememberVerticalScrollTransitionViewport
import com.dalbenex.eltatec.ui.component.login.LoginViewModel
import com.dalbenex.eltatec.ui.component.main.LocalActivityPanelIsColumn
import com.dalbenex.eltatec.ui.component.main.MainViewModel
import com.dalbenex.eltatec.ui.component.main.PlanetViewModel
import com.dalbenex.eltatec.ui.component.main.isWideLayout
import com.dalbenex.eltatec.ui.component.main.leadingColumnWidth
import com.dalbenex.eltatec.ui.component.theme.FcColors
import com.dalbenex.eltatec.ui.component.theme.FcFontWeight
import com.dalbenex.eltatec.ui.component.theme.FcRadii
import com.dalbenex.eltatec.ui.component.theme.FcShadows
import com.dalbenex.eltatec.ui.component.theme.FcSpacing
import com.dalbenex.eltatec.ui.component.theme.FcTextStyle
import com.dalbenex.eltatec.ui.component.theme.createSquircleShape
import com.dalbenex.eltatec.ui.component.theme.fontFamilySimplifedChinese
import com.dalbenex.eltatec.ui.component.theme.scaledDimension
import com.dalbenex.eltatec.ui.component.theme.shadowBehind
import com.dalbenex.eltatec.ui.component.theme.textStyle
import com.dalbenex.eltatec.utils.FcAvatarImageButton
import com.dalbenex.eltatec.utils.RetryingAvatarImage
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale

// Matches **bold** markers inside timeline event text
private val boldMarkerRegex = Regex("\\*\\*(.*?)\\*\\*")

/**
 * Emits one clickable row per activity, in list order, with a short connector bar before every row
 * except the first; an empty list yields an empty column. Clicks show no ripple, and when enabled
 * is false the rows ignore taps entirely while still drawing.
 */
@Composable
fun ExperienceLiveActivityRows(
    activities: List<RealtimeActivityItem>,
    enabled: Boolean = true,
    onOpen: (RealtimeActivityItem) -> Unit,
) {
    val context = LocalContext.current
    // Avatar and slot share the same 45dp base, so the circular surface fills its slot exactly;
    // the connector below is offset by half of this slot width.
    val avatarSize = scaledDimension(45.dp)
    val slotSize = scaledDimension(45.dp)
    val iconSize = scaledDimension(20.dp)

    Column(modifier = Modifier.fillMaxWidth()) {
        activities.forEachIndexed { index, item ->
            if (index > 0) {
                // Short vertical connector centred under the previous row's icon
                Row(modifier = Modifier.fillMaxWidth()) {
                    // Half the slot width puts the 2dp bar's left edge on the slot's centre line,
                    // so the bar sits just right of the icon centre above it.
                    Spacer(modifier = Modifier.width(slotSize / 2))
                    Box(
                        modifier = Modifier
                            .height(FcSpacing.tight)
                            .width(2.dp)
                            .background(
                                FcColors.onSurface.copy(alpha = 0.08f),
                                createSquircleShape(FcRadii.hairline)
                            )
                    )
                }
            }
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .clickable(
                        interactionSource = remember { MutableInteractionSource() },
                        indication = null,
                        enabled = enabled,
                    ) { onOpen(item) },
                verticalAlignment = Alignment.CenterVertically
            ) {
                Box(modifier = Modifier.size(slotSize), contentAlignment = Alignment.Center) {
                    // A non-blank iconUrl shows a remote image; any other value falls back to a
                    // location pin on the same circular surface.
                    if (item.iconUrl.isNotBlank()) {
                        Surface(
                            modifier = Modifier
                                .size(avatarSize)
                                .shadowBehind(FcShadows.layer1, CircleShape),
                            shape = CircleShape,
                            color = FcColors.surface,
                            shadowElevation = 0.dp,
                        ) {
                            // Padding of one sixteenth of the avatar leaves a thin ring of surface
                            // colour around the clipped image, about 2.8dp for the unscaled 45dp
                            // size.
                            RetryingAvatarImage(
                                item.iconUrl,
                                Modifier
                                    .padding(avatarSize / 16)
                                    .clip(CircleShape)
                            )
                        }
                    } else {
                        Surface(
                            modifier = Modifier
                                .size(avatarSize)
                                .shadowBehind(FcShadows.layer1, CircleShape),
                            shape = CircleShape,
                            color = FcColors.surface,
                            shadowElevation = 0.dp,
                        ) {
                            Box(modifier = Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                                Icon(
                                    Icons.Rounded.LocationOn,
                                    contentDescription = null,
                                    modifier = Modifier.size(iconSize),
                                    tint = FcColors.onSurface
                                )
                            }
                        }
                    }
                }
                Spacer(modifier = Modifier.width(FcSpacing.extraLine))
                Column(modifier = Modifier.weight(1f)) {
                    // The first line is a faded, single-line status built from the chapter index
                    // and status; the game name below is allowed to wrap.
                    Text(
                        text = formatStatusLabel(item.currentChapterIndex, item.status, context),
                        color = FcColors.onBackground.copy(alpha = 0.5f),
                        fontFamily = fontFamilySimplifedChinese,
                        maxLines = 1,
                        style = FcTextStyle.SMALL.textStyle()
                    )
                    // Blank or whitespace-only game names fall back to a string resource so the
                    // row is never empty.
                    val gameName = if (item.gameName.isBlank()) stringResource(2131952143) else item.gameName
                    Text(
                        text = gameName,
                        color = FcColors.onBackground,
                        fontFamily = fontFamilySimplifedChinese,
                        style = FcTextStyle.BOLD.textStyle()
                    )
                }
            }
        }
    }
}

/**
 * Both view models come from the context cast to ViewModelStoreOwner, so the context must
 * implement it or the cast throws. The ChatStateHandler built here is passed as HomeScreen's
 * onChatPresentation callback.
 */
@Composable
@JvmName("HomeBody_8Feqmps")
fun HomeBody(outer: Dp) {
    val mainViewModel: MainViewModel = viewModel(viewModelStoreOwner = LocalContext.current as ViewModelStoreOwner)

    val context = LocalContext.current
    val chatViewModel: ChatViewModel = viewModel(viewModelStoreOwner = LocalContext.current as ViewModelStoreOwner)
    val chatStateHandler = ChatStateHandler(mainViewModel, chatViewModel, context, 1)

    HomeScreen(outer, chatStateHandler)
}

@Composable
@JvmName("HomeScreen__orJrPs")
fun HomeScreen(
    outer: Dp = 0.dp,
    onChatPresentation: (ChatPresentationState) -> Unit = {},
) {
    // Every lookup uses the same context store, so these are the same instances that other screens
    // using that context receive.
    val mainViewModel: MainViewModel = viewModel(viewModelStoreOwner = LocalContext.current as ViewModelStoreOwner)
    val planetViewModel: PlanetViewModel = viewModel(viewModelStoreOwner = LocalContext.current as ViewModelStoreOwner)
    val loginViewModel: LoginViewModel = viewModel(viewModelStoreOwner = LocalContext.current as ViewModelStoreOwner)

    // Keys on the current screen and readiness, so the effect reruns whenever either changes. It
    // refreshes only when both hold, for example once when readiness arrives while home is shown,
    // and again after leaving home and coming back.
    LaunchedEffect(mainViewModel.currentScreen, mainViewModel.isReady()) {
        if (mainViewModel.currentScreen == MainScreen.Home && mainViewModel.isReady()) {
            planetViewModel.refreshExperienceState()
        }
    }

    // In the wide layout the left column scrolls independently, and its bottom padding keeps its
    // last content above the drawer. The timeline takes the remaining width through weight.
    if (isWideLayout()) {
        // 双栏布局：左列固定 leadingColumnWidth()，右列 timeline
        Row(modifier = Modifier.fillMaxSize().padding(top = outer)) {
            Column(
                modifier = Modifier
                    .width(leadingColumnWidth())
                    .fillMaxHeight()
                    .verticalScroll(rememberScrollState())
                    .padding(bottom = drawerVisibleHeight())
            ) {
                // The update banner appears only when appVersionStatus is exactly 1.
                if (loginViewModel.appVersionStatus == 1) {
                    AppUpdateReminderBanner()
                }
                HomeNotificationPanel(mainViewModel, planetViewModel, onChatPresentation)
            }

            TimelineScreen(
                mainViewModel.timelines,
                FcSpacing.loose,
                bottomPadding = FcSpacing.loose,
                modifier = Modifier
                    .weight(1f)
                    .fillMaxHeight()
            )
        }
    } else {
        // 单列布局
        Column(modifier = Modifier
            .fillMaxSize()
            .padding(top = outer)
        ) {
            // The spacer after the banner only exists when the banner does, so no gap is left
            // above the panel otherwise.
            if(loginViewModel.appVersionStatus == 1){
                AppUpdateReminderBanner()
                Spacer(modifier = Modifier.height(FcSpacing.loose))
            }
            HomeNotificationPanel(mainViewModel, planetViewModel, onChatPresentation, FcSpacing.loose)

            // weight(1f) gives the lazy list the remaining bounded height of the column; without
            // it the list would be measured with unbounded height inside the column.
            TimelineScreen(
                mainViewModel.timelines,
                FcSpacing.loose,
                bottomPadding = FcSpacing.loose,
                modifier = Modifier
                    .fillMaxWidth()
                    .weight(1f)
            )
        }
    }
}

/**
 * Shows timelines as a lazy list with reveal animation, collapsible folds and a date scrubber, all
 * tied to a state object stored under presentationKey.
 */
@Composable
@JvmName("TimelineScreen_J0vdD74")
fun TimelineScreen(
    timelines: List<TimelineResponse>,
    topPadding: Dp,
    interactive: Boolean = true,
    showEventIcons: Boolean = false,
    showAvatars: Boolean = true,
    presentationKey: String = "home",
    trailingContent: (@Composable () -> Unit)? = null,
    horizontalPadding: Dp = FcSpacing.loose,
    bottomPadding: Dp = 0.dp,
    modifier: Modifier = Modifier,
) {
    // Rows are rebuilt only when a different timelines list is passed or when state read inside
    // the supplier changes; the result is cast unchecked to presentation rows.
    val sourceRows by remember(timelines) {
        @Suppress("UNCHECKED_CAST")
        derivedStateOf { TimelineRowsSupplier(timelines, 2)() as List<TimelinePresentationRow> }
    }
    val mainViewModel: MainViewModel = viewModel(viewModelStoreOwner = LocalContext.current as ViewModelStoreOwner)
    // State lives in the view model's map under presentationKey, so scroll position, expanded
    // folds and hasAppeared survive leaving the screen. Two screens given the same key share one
    // state object.
    val presentation = mainViewModel.timelinePresentations.getOrPut(presentationKey) { TimelinePresentationState() }
    val scroll = presentation.scroll
    // Only animate the first appearance of a presentation, and only when system animations are on
    val animateAppearance = remember(presentation) {
        !presentation.hasAppeared && ValueAnimator.areAnimatorsEnabled()
    }
    val revealed = rememberStaggeredAppearanceReveal(animateAppearance, sourceRows.isEmpty())
    val viewport = rememberVerticalScrollTransitionViewport()

    // Marks the presentation as seen only once rows are non-empty, so an empty first load does not
    // use up the reveal animation for the first real data.
    LaunchedEffect(sourceRows.isEmpty()) {
        if (sourceRows.isNotEmpty()) {
            presentation.hasAppeared = true
        }
    }

    // Recomputed on every composition from the current expanded set, so toggling a fold changes
    // the displayed rows immediately.
    val displayRows = buildDisplayRows(sourceRows, presentation.expanded)

    // Drop expanded fold ids that no longer exist in the current rows
    LaunchedEffect(sourceRows) {
        // Building with no expansion lists every fold id present now; intersecting drops stale
        // ids, for example expanded {a, b} with current folds {b, c} leaves {b}.
        val foldIds = buildDisplayRows(sourceRows, emptySet())
            .mapNotNull { it.fold?.id }
            .toSet()
        presentation.expanded = presentation.expanded intersect foldIds
    }

    val drawerVisibleHeight = drawerVisibleHeight()
    // The list only runs under the drawer when the panel is not in column mode and the drawer
    // shows at least 64dp (scaled). Unscaled, a 100dp drawer gives a 32dp overlap and a 68dp
    // bottom inset, while a 40dp drawer gives no overlap and a 40dp inset.
    val overlapsDrawer = !LocalActivityPanelIsColumn.current &&
        drawerVisibleHeight >= scaledDimension(64.dp)
    val drawerOverlap = if (overlapsDrawer) scaledDimension(64.dp) / 2 else 0.dp
    val bottomInset = (drawerVisibleHeight - drawerOverlap).coerceAtLeast(0.dp)
    val loose = FcSpacing.loose

    Box(
        modifier = modifier
            .fillMaxSize()
            .padding(bottom = bottomInset)
    ) {
        // Bottom content padding is at least loose spacing plus the overlap, so the last row can
        // scroll clear of the covered strip; the top inset never exceeds loose spacing.
        ScrollTransitionContainer(
            viewport,
            Modifier.fillMaxSize(),
            PaddingValues(bottom = maxOf(bottomPadding, loose) + drawerOverlap),
            topInset = minOf(topPadding, loose),
            bottomInset = drawerOverlap + loose,
        ) { scrollModifier, scrollPadding ->
            LazyColumn(
                modifier = scrollModifier,
                state = scroll,
                contentPadding = scrollPadding,
            ) {
                // The item content is built as a function of the list scope and applied at once to
                // this LazyListScope.
                TimelineListContent(
                    trailingContent,
                    displayRows,
                    showAvatars,
                    topPadding,
                    revealed,
                    interactive,
                    showEventIcons,
                    horizontalPadding,
                    mainViewModel,
                    viewport,
                    presentation,
                )(this)
            }
        }

        // The scrubber reads the same list state and rows as the list; it receives 2 when trailing
        // content is present and 1 otherwise.
        StorylineDateScrubber(
            scroll,
            displayRows,
            if (trailingContent != null) 2 else 1,
            Modifier
                .padding(
                    bottom = ((LocalDrawerOcclusionHeight.current ?: drawerVisibleHeight) - bottomInset)
                        .coerceAtLeast(0.dp)
                )
                .clipToBounds()
        )
    }
}

/**
 * Draws one timeline entry: a leading slot, the time and event text, optional trailing content,
 * and an optional connector underneath.
 */
@Composable
@JvmName("TimelineItemRow_cJHQLPU")
fun TimelineItemRow(
    timeline: TimelineResponse,
    interactive: Boolean,
    showAvatar: Boolean,
    showConnector: Boolean,
    showEventIcon: Boolean,
    highlightConnector: Boolean = false,
    horizontalPadding: Dp,
    mainViewModel: MainViewModel,
    modifier: Modifier = Modifier,
    trailingContent: (@Composable () -> Unit)? = null,
) {
    val avatarSlot = scaledDimension(45.dp)
    // A user code is resolved only when avatars are shown and event icons are off. The avatar URL
    // then comes from the embedded user first, then from the view model's user lookup.
    val userCode = if (showAvatar && !showEventIcon) timeline.interactionUserCode() else null
    val avatarUrl = if (userCode != null) {
        timeline.interactionUser?.avatarImageUrl
            ?: mainViewModel.findUser(userCode)?.avatarImageUrl
    } else {
        null
    }
    // Rows without an avatar (or post icon) show a compact dot on the timeline line
    val compact = !showEventIcon && (
        !showAvatar || avatarUrl.isNullOrEmpty() &&
            timeline.eventType != "planet post" &&
            timeline.eventType != "square post"
        )
    val lineColor = FcColors.onBackground.copy(alpha = 0.125f)

    // Parses the time in the default locale and time zone, and unparseable text falls back to now.
    // Same-day times show as hours and minutes, such as 09:05; other days show month/day plus a
    // short weekday, such as 3/7 Tue in an English locale.
    val timeLabel = remember(timeline.time) {
        val format = SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault())
        val date = try {
            format.parse(timeline.time) ?: Date()
        } catch (e: Exception) {
            Date()
        }
        val calendar = Calendar.getInstance()
        val currentYear = calendar.get(Calendar.YEAR)
        val currentDay = calendar.get(Calendar.DAY_OF_YEAR)
        calendar.time = date
        if (calendar.get(Calendar.YEAR) == currentYear && calendar.get(Calendar.DAY_OF_YEAR) == currentDay) {
            String.format("%02d:%02d", calendar.get(Calendar.HOUR_OF_DAY), calendar.get(Calendar.MINUTE))
        } else {
            val weekday = SimpleDateFormat("EEE", Locale.getDefault()).format(date)
            "${calendar.get(Calendar.MONTH) + 1}/${calendar.get(Calendar.DAY_OF_MONTH)} $weekday"
        }
    }

    val hasPrimaryAction = interactive && timeline.primaryActionOf() != null

    // The non-greedy match makes "**a** and **b**" two bold spans rather than one. Text between
    // matches is copied through a cursor, and an unpaired "**" or a marker spanning a line break
    // stays literal.
    val eventText = remember(timeline.event) {
        buildAnnotatedString {
            val event = timeline.event
            val matches = boldMarkerRegex.findAll(event).toList()
            if (matches.isNotEmpty()) {
                var cursor = 0
                for (match in matches) {
                    append(event.substring(cursor, match.range.first))
                    withStyle(SpanStyle(fontWeight = FcFontWeight.bold)) {
                        append(match.groupValues[1])
                    }
                    // range.last is inclusive, so the cursor moves to the first character after
                    // the closing marker.
                    cursor = match.range.last + 1
                }
                if (cursor < event.length) {
                    append(event.substring(cursor))
                }
            } else {
                append(event)
            }
        }
    }

    Column(
        modifier = modifier
            .fillMaxWidth()
            .padding(horizontal = horizontalPadding)
    ) {
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .drawBehind {
                    // Compact rows draw a 1dp line at the slot centre from the top to mid-height,
                    // or through the full height when the connector is highlighted, so the line
                    // continues into the next row.
                    if (compact) {
                        val x = avatarSlot.toPx() / 2
                        drawLine(
                            color = lineColor,
                            start = Offset(x, 0f),
                            end = Offset(x, if (highlightConnector) size.height else size.height / 2),
                            strokeWidth = 1.dp.toPx(),
                        )
                    }
                },
            verticalAlignment = Alignment.CenterVertically
        ) {
            TimelineLeadingView(timeline, showEventIcon, userCode, avatarUrl, compact)
            Spacer(modifier = Modifier.width(FcSpacing.tight))
            // Only the text area is clickable, which keeps the avatar's own menu tap separate.
            // Rows without a primary action get a plain modifier and no click handling.
            val clickModifier = if (hasPrimaryAction) {
                Modifier.clickable(
                    interactionSource = remember { MutableInteractionSource() },
                    indication = null,
                    enabled = true,
                ) { mainViewModel.onTimelinePrimaryAction(timeline) }
            } else {
                Modifier
            }
            // Posts whose content is gone show a placeholder instead
            val placeholder = if (
                timeline.eventType in setOf("square post", "square public comment", "planet post", "planet echo")
            ) {
                if (timeline.contentCode.isNullOrBlank()) stringResource(2131952296) else null
            } else {
                null
            }
            StorylineTextContent(
                timeLabel,
                eventText,
                Modifier.weight(1f).then(clickModifier),
                placeholder = placeholder
            )
            if (trailingContent != null) {
                Spacer(modifier = Modifier.width(FcSpacing.tight))
                trailingContent()
            }
        }
        // The connector is as wide as the avatar slot so its centre lines up with the line drawn
        // in compact rows.
        if (showConnector) {
            TimelineConnector(
                Modifier
                    .width(avatarSlot)
                    .height(FcSpacing.tight),
                highlightConnector
            )
        }
    }
}

/**
 * Picks the slot height, 12dp when compact, the slot plus 4dp vertical padding with an avatar,
 * otherwise the slot. The first matching case fills it: event icon, nothing for compact, avatar
 * with menu, planet-post pin, then square-post drawable; other types leave it empty.
 */
@Composable
internal fun TimelineLeadingView(
    timeline: TimelineResponse,
    showEventIcon: Boolean,
    userCode: String?,
    avatarUrl: String?,
    compact: Boolean,
) {
    val slotSize = scaledDimension(45.dp)
    val iconSize = scaledDimension(17.dp)
    Box(
        modifier = Modifier
            .width(slotSize)
            .then(
                if (compact) {
                    Modifier.height(12.dp)
                } else if (!avatarUrl.isNullOrEmpty()) {
                    Modifier
                        .padding(vertical = 4.dp)
                        .height(slotSize)
                } else {
                    Modifier.height(slotSize)
                }
            ),
        contentAlignment = Alignment.Center
    ) {
        if (showEventIcon) {
            TimelineEventIcon(timeline.eventType)
        } else if (compact) {
            // Nothing in the slot; the row draws the timeline line itself
        } else if (!avatarUrl.isNullOrEmpty() && userCode != null) {
            AvatarActionMenu(userCode) { openMenu ->
                FcAvatarImageButton(
                    avatarUrl,
                    size = 45.dp,
                    onClick = openMenu
                )
            }
        } else if (timeline.eventType == "planet post") {
            Icon(
                Icons.Rounded.PinDropRounded,
                contentDescription = null,
                modifier = Modifier.size(iconSize),
                tint = FcColors.storylineEventIcon
            )
        } else if (timeline.eventType == "square post") {
            Icon(
                painterResource(2131231005),
                contentDescription = null,
                modifier = Modifier.size(iconSize),
                tint = FcColors.storylineEventIcon
            )
        }
    }
}

@Composable
internal fun TimelineEventIcon(eventType: String) {
    // Matches exact, case-sensitive type strings; any unknown type gets a plain circle.
    val icon = when (eventType) {
        "video call" -> Icons.Outlined.Videocam
        "voice call" -> Icons.Outlined.Phone
        "planet echo" -> Icons.Outlined.ConnectWithoutContact
        "planet post" -> Icons.Outlined.PinDrop
        "made new friend" -> Icons.Outlined.PersonAdd
        "activity play" -> Icons.AutoMirrored.Outlined.DirectionsWalk
        "square public comment" -> Icons.Outlined.Forum
        "square post" -> Icons.Outlined.FilterVintage
        "meeting" -> Icons.Outlined.Groups
        "private chat" -> Icons.Outlined.ChatBubbleOutline
        "game play" -> Icons.Outlined.Map
        else -> Icons.Outlined.Circle
    }
    Icon(
        icon,
        contentDescription = null,
        modifier = Modifier.size(scaledDimension(17.dp)),
        tint = FcColors.storylineEventIcon
    )
}

/**
 * A non-blank embedded user code always wins, even for square or planet posts, so those group
 * under the person rather than the shared post key.
 */
internal fun timelineGroupKey(timeline: TimelineResponse): String {
    timeline.interactionUser?.userCode?.takeIf { it.isNotBlank() }?.let { return it }

    // Person events fall back to the parsed user code and then to time plus event text, which
    // keeps them ungrouped. All square events share one key, and all planet events share another.
    return when (timeline.eventType) {
        "video call", "voice call", "private chat", "meeting", "made new friend" ->
            timeline.interactionUserCode()
                ?: "${timeline.time}|${timeline.event}"

        "square post",
        "square public comment" -> "square post"

        "planet post",
        "planet echo" -> "planet post"

        else -> "${timeline.time}|${timeline.event}"
    }
}

/**
 * " user:1 , ,b" yields ["user:1", "b"]; an empty object yields an empty list, since the single
 * empty piece is filtered out.
 */
internal fun TimelineResponse.objectTokens(): List<String> =
    `object`
        .split(",")
        .map { it.trim() }
        .filter { it.isNotEmpty() }

/**
 * Each branch returns null when its required field is missing or blank, and TimelineItemRow uses
 * that null to leave the row unclickable.
 */
internal fun TimelineResponse.primaryActionOf(): TimelinePrimaryAction? = when (eventType) {
    "private chat", "video call", "voice call" ->
        interactionUserCode()?.let { code ->
            TimelinePrimaryAction.Conversation(code)
        }

    "meeting" ->
        interactionUserCode()?.let { code ->
            TimelinePrimaryAction.Search("user:$code")
        }

    "square post", "planet post" ->
        contentCode?.takeIf { it.isNotBlank() }?.let { code ->
            TimelinePrimaryAction.Content(code)
        }

    "square public comment", "planet echo" ->
        contentCode?.takeIf { it.isNotBlank() }?.let { code ->
            TimelinePrimaryAction.Thread(code)
        }

    "activity play", "game play" ->
        playSessionId?.trim()?.takeIf { it.isNotEmpty() }?.let { playSessionId ->
            TimelinePrimaryAction.Route(playSessionId)
        }

    "made new friend" -> {
        // Prefers "user:" plus the embedded code; otherwise the first raw token is used unchanged,
        // so "user:7" and "abc" become searches for exactly those strings.
        val term = interactionUser?.userCode?.takeIf { it.isNotBlank() }
            ?.let { "user:$it" }
            ?: objectTokens().firstOrNull()
        term?.let(TimelinePrimaryAction::Search)
    }

    else -> null
}

/**
 * The embedded user code is used first. Call, echo and meeting events then take the first token
 * that starts with "user:", ignoring others, so "room:3, user:9" gives "9". Friend, public comment
 * and chat events take the first token whatever it is, so the same input gives "room:3". A bare
 * "user:" token yields null.
 */
internal fun TimelineResponse.interactionUserCode(): String? =
    interactionUser?.userCode?.takeIf { it.isNotBlank() }
        ?: when (eventType) {
            "video call", "voice call", "planet echo", "meeting" ->
                objectTokens().firstOrNull { it.startsWith("user:") }?.removePrefix("user:")?.takeIf { it.isNotEmpty() }
            "made new friend", "square public comment", "private chat" ->
                objectTokens().firstOrNull()?.removePrefix("user:")?.takeIf { it.isNotEmpty() }
            else -> null
        }
