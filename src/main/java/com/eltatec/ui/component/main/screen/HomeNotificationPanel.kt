/*
 * Shows the home notification panel and carries out the actions its rows offer. The composable
 * collects the view model's notifications and runs them through prependLiveEventNotification with
 * the first upcoming event. It keeps only kinds that have a label and belong to three sections. It
 * holds the rows in a presentation object, so rows that leave the list can animate out before they
 * are removed. Each row draws a separator, an avatar or icon, a name and a kind label, and taps,
 * long presses and menu items all go to performAction. That function re-reads the current list and
 * checks that the app is online and the action is still offered before it dispatches on the action
 * string. Actions that suspend check again through isActionStillValid, using a generation number
 * and a socket connection id captured before the suspension.
 */
package com.eltatec.ui.component.main.screen

import androidx.compose.foundation.background
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.AccessTime
import androidx.compose.material.icons.rounded.ChatBubble
import androidx.compose.material.icons.rounded.Event
import androidx.compose.material.icons.rounded.FormatQuote
import androidx.compose.material.icons.rounded.Forum
import androidx.compose.material.icons.rounded.Link
import androidx.compose.material.icons.rounded.MarkChatRead
import androidx.compose.material.icons.rounded.Notifications
import androidx.compose.material.icons.rounded.People
import androidx.compose.material.icons.rounded.SportsScore
import androidx.compose.material.icons.rounded.WavingHand
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.snapshotFlow
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.dalbenex.eltatec.EltaTecApplication
import com.dalbenex.eltatec.R
import com.dalbenex.eltatec.data.model.websocket.HomeNotification
import com.dalbenex.eltatec.data.model.websocket.HomeNotificationsRequest
import com.dalbenex.eltatec.data.model.websocket.OnlineModeBindingDecidePayload
import com.dalbenex.eltatec.data.model.websocket.OnlineModeBindingDecision
import com.dalbenex.eltatec.data.model.websocket.OnlineModePendingOperation
import com.dalbenex.eltatec.ui.component.chat.ChatPresentationState
import com.dalbenex.eltatec.ui.component.common.FcDropdownMenu
import com.dalbenex.eltatec.ui.component.common.FcDropdownMenuItem
import com.dalbenex.eltatec.ui.component.common.NaturalGroupAvatar
import com.dalbenex.eltatec.ui.component.main.MainViewModel
import com.dalbenex.eltatec.ui.component.main.PlanetViewModel
import com.dalbenex.eltatec.ui.component.main.navigation.NavigationDestination
import com.dalbenex.eltatec.ui.component.main.openHomeNotificationContent
import com.dalbenex.eltatec.ui.component.main.prependLiveEventNotification
import com.dalbenex.eltatec.ui.component.main.resetHomeNotificationState
import com.dalbenex.eltatec.ui.component.main.showExperience
import com.dalbenex.eltatec.ui.component.theme.FcColors
import com.dalbenex.eltatec.ui.component.theme.FcFontWeight
import com.dalbenex.eltatec.ui.component.theme.FcShadows
import com.dalbenex.eltatec.ui.component.theme.FcSpacing
import com.dalbenex.eltatec.ui.component.theme.FcTextStyle
import com.dalbenex.eltatec.ui.component.theme.scaledDimension
import com.dalbenex.eltatec.ui.component.theme.shadowBehind
import com.dalbenex.eltatec.ui.component.theme.textStyle
import com.dalbenex.eltatec.utils.RetryingAvatarImage

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.filterNotNull
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch
import kotlinx.coroutines.withTimeoutOrNull

/**
 * The panel gets offsetDp and selectedIndex only to pass them unchanged to HomeNotificationLayout,
 * and startChat is called only from the open_conversation action in performAction.
 */
@Composable
@JvmName("HomeNotificationPanel_hGBTI10")
fun HomeNotificationPanel(
    main: MainViewModel,
    planet: PlanetViewModel,
    startChat: (ChatPresentationState) -> Unit,
    offsetDp: Dp = 0.dp,
    selectedIndex: Int? = 4,
) {
    // collectAsState makes the panel recompose whenever the view model publishes a new
    // notification list.
    val raw by main.homeNotifications.items.collectAsState()
    val scope = rememberCoroutineScope()

    // The filter is a whitelist: a kind with no label, or a section other than the three listed,
    // drops the notification. For example, kind "chat_group" in section "social" passes,
    // "game_activity" in any other section is dropped, and an unknown kind is dropped because
    // kindLabelRes returns null. The non-null assertion on the kind label further down depends on
    // this filter.
    val items = prependLiveEventNotification(raw, planet.upcomingEvents.firstOrNull()).filter { notification ->
        kindLabelRes(notification.kind) != null &&
                notification.section in setOf("activities", "social", "requests")
    }
    // remember has no key, so the presentation is built once from the first list. Every later list
    // reaches it only through the effect below.
    val presentation = remember { HomeNotificationPresentation(items) }

    // This effect restarts whenever the filtered list changes. When the list is empty, only the
    // panel visibility target falls and the rows are left in place, so they go out together with
    // the panel.
    LaunchedEffect(items) {
        presentation.panelVisibility.targetState = items.isNotEmpty()
        if (items.isNotEmpty()) {
            // Rows are matched by notification id, so an existing AnimatedHomeNotification keeps
            // its animation state. It gets the fresh item data, and its visibility target is set
            // back to true, which also revives a row that was on its way out.
            val existing = presentation.rows.associateBy { it.item.id }
            val incomingIds = items.map { it.id }.toSet()
            // A new row starts with visibility set to the opposite of the panel's current state.
            // It is true while the panel is still hidden and false once the panel is already
            // showing.
            val updated = items.map { notification ->
                existing[notification.id]?.let { row ->
                    row.item = notification
                    row.visibility.targetState = true
                    row
                } ?: AnimatedHomeNotification(
                    item = notification,
                    visible = presentation.panelVisibility.currentState.not(),
                )
            }.toMutableList()
            // Rows that left the list stay in place while they animate out.
            presentation.rows.forEachIndexed { index, row ->
                if (row.item.id !in incomingIds) {
                    // The departing row is re-inserted at its old index, clamped to the list size.
                    // Old rows [A,B,C] with new items [A,C] give updated [A,C], and B goes back in
                    // at index 1, giving [A,B,C]. A departing row whose old index was 5, with only
                    // 2 rows updated, is appended at the end instead.
                    row.visibility.targetState = false
                    updated.add(index.coerceAtMost(updated.size), row)
                }
            }
            // The contents are replaced inside the same rows list rather than by assigning a new
            // list, so anything holding presentation.rows sees the update.
            presentation.rows.clear()
            presentation.rows.addAll(updated)
        }
    }
    // This effect is keyed on the presentation, so it runs for the panel's whole life. Each change
    // of finishedIds removes every row whose id is recorded there.
    LaunchedEffect(presentation) {
        // The snapshotFlow reads finishedIds, which is what makes it emit again when that value
        // changes.
        snapshotFlow { presentation.finishedIds }.collect {
            val completed = presentation.finishedIds.toSet()
            presentation.rows.removeAll { it.item.id in completed }
        }
    }
    // visibleItems still contains rows that are animating out, so a departing row can find its
    // displayed neighbour.
    val visibleItems = presentation.rows.map { it.item }
    // The scaled 45 dp size is shared by the avatar box, the separator column width and the height
    // of the text column, which keeps everything aligned.
    val liveActivitySize = scaledDimension(45.dp)

    HomeNotificationLayout(presentation, offsetDp, selectedIndex) { index, animatedRow ->
        val item = animatedRow.item
        // indexOfFirst returns -1 for a row that has already left the filtered list. Such a row is
        // not present and all of its interaction is disabled.
        val sourceIndex = items.indexOfFirst { it.id == item.id }
        val isCurrentlyPresent = sourceIndex >= 0
        // A present row takes its predecessor from the filtered list. A departing row has no
        // position there, so it uses the row above it on screen.
        val previous = if (isCurrentlyPresent) items.getOrNull(sourceIndex - 1) else visibleItems.getOrNull(index - 1)
        Column(verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
            // The first row has no separator. A change of section draws a faint full-width
            // divider. Within the same section, a 2 dp vertical line is centred in a box as wide
            // as the avatar column.
            if (previous != null) {
                if (previous.section != item.section) {
                    HorizontalDivider(
                        Modifier.padding(vertical = FcSpacing.tight),
                        1.dp,
                        FcColors.onSurface.copy(alpha = 0.03125f),
                    )
                } else {
                    Box(Modifier.width(liveActivitySize).height(FcSpacing.tight), Alignment.Center) {
                        Box(Modifier.width(2.dp).fillMaxHeight().background(FcColors.onSurface.copy(alpha = 0.08f), CircleShape))
                    }
                }
            }
            // This menu state is remembered per row composition. performAction sets it back to
            // false on every call.
            val opened = remember { mutableStateOf(false) }
            // Actions without a label are neither shown nor run. The first remaining action is the
            // one a tap on the row performs; a long press opens the menu with all of them.
            val actions = item.actions.filter { actionLabelRes(it) != null }
            Box(contentAlignment = Alignment.TopStart) {
                // A running game activity is shown as live activity rows.
                if (item.kind == "game_activity" && item.activity?.status == "running") {
                    ExperienceLiveActivityRows(
                        activities = listOfNotNull(item.activity),
                        enabled = isCurrentlyPresent && main.isOnline() && "open_game_session" in actions,
                        onOpen = { performAction(main, planet, scope, opened, item, startChat, "open_game_session") },
                    )
                } else {
                // indication is null, so the row shows no press feedback.
                val interaction = remember { MutableInteractionSource() }
                // actions.first() cannot throw, because the row is only clickable when actions is
                // not empty. Only a long press opens the menu, so in the game-activity branch the
                // menu stays closed.
                Row(
                    modifier = Modifier.fillMaxWidth().combinedClickable(
                        interactionSource = interaction,
                        indication = null,
                        enabled = isCurrentlyPresent && main.isOnline() && actions.isNotEmpty(),
                        onLongClick = { opened.value = true },
                    ) { performAction(main, planet, scope, opened, item, startChat, actions.first()) },
                    horizontalArrangement = Arrangement.Start,
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    when {
                        // When a row has the same section and entity as the row above, a small dot
                        // replaces the repeated avatar, which groups consecutive notifications
                        // visually.
                        previous != null && previous.section == item.section && previous.entity == item.entity ->
                            Box(Modifier.size(liveActivitySize), Alignment.Center) {
                                Box(Modifier.size(6.dp).background(FcColors.onBackground.copy(alpha = 0.5f), CircleShape))
                            }
                        // The group code comes from the target, falling back to the entity. The
                        // second lookup repeats the first one, and the non-null assertion depends
                        // on both lookups giving the same answer within one composition.
                        item.kind == "chat_group" && main.findUserGroup(item.target.code ?: item.entity.code) != null -> {
                            val group = main.findUserGroup(item.target.code ?: item.entity.code)!!
                            NaturalGroupAvatar(group.users.take(8), avatarSize = 45.dp)
                        }
                        else -> Box(Modifier.size(liveActivitySize).shadowBehind(FcShadows.layer1, CircleShape).background(FcColors.surface, CircleShape).padding(liveActivitySize / 16).clip(CircleShape), Alignment.TopStart) {
                            // A live_event always shows the Event icon. An event_activity shows
                            // SportsScore, but only when its avatar URL is blank; otherwise it
                            // falls through to the avatar image like any other kind.
                            if (item.kind == "live_event" || (item.kind == "event_activity" && item.entity.avatarImageUrl.isBlank())) {
                                Icon(
                                    if (item.kind == "event_activity") Icons.Rounded.SportsScore else Icons.Rounded.Event,
                                    null,
                                    Modifier.fillMaxSize().padding(FcSpacing.gridSeam),
                                    FcColors.onSurface,
                                )
                            } else {
                                RetryingAvatarImage(item.entity.avatarImageUrl, Modifier.fillMaxSize())
                            }
                        }
                    }
                    // weight(1f) gives the name and label column all the width the avatar leaves.
                    Column(Modifier.weight(1f).padding(start = FcSpacing.gridSeam).height(liveActivitySize), Arrangement.SpaceEvenly, Alignment.Start) {
                        Text(
                            item.entity.name,
                            color = FcColors.onBackground,
                            overflow = TextOverflow.Ellipsis,
                            maxLines = 1,
                            style = FcTextStyle.BOLD.textStyle().copy(lineHeight = 18.sp),
                        )
                        Row(verticalAlignment = Alignment.CenterVertically) {
                            // Any kind not listed here, such as a game_activity that is not
                            // running, gets the generic Notifications icon.
                            Icon(
                                when (item.kind) {
                                    "greeting" -> Icons.Rounded.WavingHand
                                    "greeting_acknowledgement" -> Icons.Rounded.WavingHand
                                    "reply_acknowledgement" -> Icons.Rounded.MarkChatRead
                                    "content_reply" -> Icons.Rounded.People
                                    "content_quoted" -> Icons.Rounded.FormatQuote
                                    "gather_response" -> Icons.Rounded.AccessTime
                                    "pending_comments" -> Icons.Rounded.Forum
                                    "chat_single" -> Icons.Rounded.ChatBubble
                                    "chat_group" -> Icons.Rounded.ChatBubble
                                    "live_event" -> Icons.Rounded.Event
                                    "event_activity" -> Icons.Rounded.SportsScore
                                    "online_request" -> Icons.Rounded.Link
                                    else -> Icons.Rounded.Notifications
                                },
                                contentDescription = null,
                                Modifier.size(12.dp),
                                FcColors.onSurface.copy(alpha = 0.3f),
                            )
                            Spacer(Modifier.width(4.dp))
                            Text(
                                if (item.kind == "event_activity") {
                                    // For an event_activity the label comes from the game state
                                    // instead of the kind. "stopped" and "expired" share one
                                    // string, and an unlisted state shows empty text.
                                    when (item.state) {
                                        "stopped", "expired" -> stringResource(R.string.game_state_stopped)
                                        "won" -> stringResource(R.string.game_state_won)
                                        "ended" -> stringResource(R.string.game_state_ended)
                                        "ready" -> stringResource(R.string.game_state_ready)
                                        "not_started" -> stringResource(R.string.game_state_not_started)
                                        "running" -> stringResource(R.string.game_state_running)
                                        else -> ""
                                    }
                                } else {
                                    // The non-null assertion holds because every row, including a
                                    // departing one, came from a list filtered on kindLabelRes.
                                    stringResource(kindLabelRes(item.kind)!!)
                                },
                                color = FcColors.onSurface.copy(alpha = 0.3f),
                                style = FcTextStyle.SMALL.textStyle().copy(fontWeight = FcFontWeight.bold, lineHeight = 14.sp),
                            )
                        }
                    }
                }
                }
                // The menu lists every labelled action. Its items are disabled for departing rows
                // or while offline, even though the row itself is still on screen.
                FcDropdownMenu(opened.value, { opened.value = false }) {
                    actions.forEach { action ->
                        FcDropdownMenuItem(
                            text = { Text(stringResource(actionLabelRes(action)!!)) },
                            onClick = { performAction(main, planet, scope, opened, item, startChat, action) },
                            enabled = isCurrentlyPresent && main.isOnline(),
                        )
                    }
                }
            }
        }
    }
}

/**
 * Maps an action string to its menu label resource. Returning null hides the action everywhere,
 * because the row filters its actions through this function. Some labels are shared: both
 * view_content variants show the same text, and so do acknowledge_reply and greet_back, and
 * ignore_online_request and dismiss.
 */
fun actionLabelRes(action: String): Int? = when (action) {
    "view_content", "view_content_and_dismiss" -> R.string.view_content
    "open_live_event" -> R.string.open_live_event
    "open_game_session" -> R.string.home_notification_open_game
    "acknowledge_reply" -> R.string.acknowledge
    "open_conversation" -> R.string.home_notification_open_conversation
    "view_pending_comments" -> R.string.home_notification_view_pending_comments
    "greet_back" -> R.string.acknowledge
    "open_activity_chapters" -> R.string.home_notification_open_activity_chapters
    "ignore_online_request", "dismiss" -> R.string.ignore_request
    "accept_online_request" -> R.string.request_users
    else -> null
}

/**
 * Maps a notification kind to its label resource. A null result removes the notification from the
 * panel through the filter in HomeNotificationPanel.
 */
fun kindLabelRes(kind: String): Int? = when (kind) {
    "content_reply" -> R.string.notification_label_reply
    "content_quoted" -> R.string.notification_label_quoted
    "greeting" -> R.string.notification_label_greeting
    "greeting_acknowledgement" -> R.string.greeting_acknowledgement_received
    "reply_acknowledgement" -> R.string.reply_acknowledgement_received
    "gather_response" -> R.string.gather_response_received
    "chat_single", "chat_group" -> R.string.home_notification_kind_chat_message
    "pending_comments" -> R.string.home_notification_kind_unread_comments
    "online_request" -> R.string.home_notification_kind_online_request
    "live_event", "event_activity" -> R.string.home_notification_kind_live_event
    "game_activity" -> R.string.notification_type_game_activity
    else -> null
}

/**
 * All four conditions must hold. The generation must still equal the value captured before
 * suspending, the web socket connection id must be unchanged, the app must be online, and the raw
 * notification list must still contain this id offering this action. Note that the check uses only
 * homeNotifications.items, not the list with the live event prepended.
 */
private fun MainViewModel.isActionStillValid(
    generation: Long,
    connectionId: Long,
    notification: HomeNotification,
    action: String,
): Boolean = generation == homeNotificationActionGeneration &&
    connectionId == EltaTecApplication.webSocketClient.connectionId &&
    isOnline() &&
    homeNotifications.items.value.any { it.id == notification.id && action in it.actions }

/**
 * Every tap, live-activity open and menu item ends up here with a single action string. Actions
 * either run immediately or launch a coroutine in the panel's scope that re-validates before it
 * acts.
 */
internal fun performAction(
    main: MainViewModel,
    planet: PlanetViewModel,
    scope: CoroutineScope,
    opened: MutableState<Boolean>,
    rawNotification: HomeNotification,
    startChat: (ChatPresentationState) -> Unit,
    action: String,
) {
    // The menu is closed first, so it closes even when the action is aborted below.
    opened.value = false
    // The notification is looked up again by id in the current list instead of using the captured
    // copy. A notification that has meanwhile disappeared makes the whole call a no-op.
    val item = prependLiveEventNotification(main.homeNotifications.items.value, planet.upcomingEvents.firstOrNull())
        .find { it.id == rawNotification.id } ?: return
    // Going offline, or losing the action from the current list, also aborts silently.
    if (!main.isOnline() || action !in item.actions) return
    // The generation is read after resetHomeNotificationState, and the open_conversation coroutine
    // later compares against that value.
    main.resetHomeNotificationState()
    val generation = main.homeNotificationActionGeneration
    when (action) {
        "view_content", "view_content_and_dismiss" -> main.openHomeNotificationContent(item, action == "view_content_and_dismiss")
        "open_game_session" -> {
            // Opening a game session needs both a session id on the target and a matching entry in
            // planet.experienceActivities. Otherwise nothing happens.
            val sessionId = item.target.sessionId ?: return
            if (!planet.experienceActivities.any { it.sessionId == sessionId }) return
            planet.showExperience(sessionId)
            main.openSession(sessionId)
        }
        "open_live_event" -> {
            // The event opens only when its code matches the first upcoming event, which is the
            // event passed to prependLiveEventNotification.
            val code = item.target.eventCode ?: ""
            planet.upcomingEvents.firstOrNull()?.takeIf { it.eventCode == code }?.let {
                planet.experienceMode = false
                planet.openedLiveEventCode = it.eventCode
                main.navigateTo(MainScreen.Planet)
            }
        }
        "acknowledge_reply" -> item.target.contentCode?.let(main::acknowledgeReply)
        "open_conversation" -> {
            // A null or blank target code ends the action before any coroutine starts.
            val code = item.target.code?.takeIf { it.isNotBlank() } ?: return
            // The connection id is captured before the launch, so a reconnect during the
            // suspension makes isActionStillValid fail.
            val connectionId = EltaTecApplication.webSocketClient.connectionId
            scope.launch {
                // conversationType 0 opens a one-to-one chat and 1 opens a group chat. Any other
                // value ends the coroutine without effect.
                val presentation = when (item.target.conversationType) {
                    0 -> {
                        // The local user cache is tried before the suspending fetch.
                        val user = main.findUserByCode(code) ?: main.fetchUserByCode(code)
                        // Validity is checked before any message is shown, so a stale action
                        // neither reports an error nor opens a chat.
                        if (!main.isActionStillValid(generation, connectionId, item, action)) return@launch
                        // A user with an id of zero or below is treated as not found.
                        if (user == null || user.id <= 0) {
                            main.showMessageRes(R.string.cannot_find_user)
                            return@launch
                        }
                        ChatPresentationState(0, user)
                    }
                    1 -> {
                        var group = main.findUserGroup(code)
                        if (group == null) {
                            // When the group is not known locally, the groups are requested. The
                            // code then waits until findUserGroup returns the group, giving up
                            // with null after 10,000 ms.
                            main.userGroupApi.getUserGroup()
                            group = withTimeoutOrNull(10_000) {
                                snapshotFlow { main.findUserGroup(code) }.filterNotNull().first()
                            }
                        }
                        if (!main.isActionStillValid(generation, connectionId, item, action)) return@launch
                        if (group == null) {
                            main.showMessageRes(R.string.failed_to_create_or_open_group_chat)
                            return@launch
                        }
                        ChatPresentationState(1, group = group)
                    }
                    else -> return@launch
                }
                // The final check covers the time between the last check and the point of opening
                // the chat.
                if (main.isActionStillValid(generation, connectionId, item, action)) {
                    startChat(presentation)
                }
            }
        }
        "view_pending_comments" -> main.navigateToDestination(
            item.entity.code?.takeIf { it.isNotBlank() }?.let { NavigationDestination.ReviewAuthor(it) } ?: NavigationDestination.UnreadComments,
        )
        "greet_back" -> item.target.code?.let(main.contactService::sendMessage)
        "open_activity_chapters" -> item.target.eventCode?.takeIf { it.isNotBlank() }?.let {
            // The chapters screen opens only for a non-blank event code; otherwise the action does
            // nothing.
            main.navigateToDestination(NavigationDestination.ActivityChapters(it))
        }
        "ignore_online_request", "accept_online_request" -> {
            // A missing request id ends the action without the connection message shown below.
            val requestId = item.target.requestId ?: return
            val decision = if (action == "accept_online_request") {
                OnlineModeBindingDecision.ACCEPT
            } else {
                OnlineModeBindingDecision.IGNORE
            }
            val manager = main.onlineModeManager
            var sent = false
            // The trimmed id is used both on the wire and for every state update that follows, so
            // those all refer to the same value.
            requestId.trim().let { wireRequestId ->
                val state = manager.mutableState
                val current = state.value
                // Nothing is sent while the online mode state is not connected or the trimmed id
                // is blank, and sent stays false in that case.
                if (current.isConnected &&
                    wireRequestId.isNotBlank()
                ) {
                    sent = EltaTecApplication.webSocketClient.send(
                        OnlineModeBindingDecidePayload(
                            requestId = wireRequestId,
                            decision = decision.wireValue,
                        ),
                        "online_mode_binding_decide",
                        false,
                    )
                    // Only after a successful send is the id recorded as handled and removed from
                    // incomingRequests. A Deciding operation is also queued with the chosen
                    // decision before expiry removal is scheduled.
                    if (sent) {
                        manager.handledRequestIds += wireRequestId
                        state.value = current.copy(
                            incomingRequests = current.incomingRequests
                                .filterNot { it.requestId == wireRequestId },
                            pendingOperations = current.pendingOperations +
                                OnlineModePendingOperation.Deciding(wireRequestId, decision),
                        )
                        manager.scheduleExpiryRemoval()
                        // The server drops the decided request's notification: the list is asked
                        // again, so the band goes.
                        EltaTecApplication.webSocketClient.send(HomeNotificationsRequest(), "home_notifications", false)
                    }
                }
            }
            // Every path that did not send, whether not connected, a blank id or send returning
            // false, shows the connection-closed message.
            if (!sent) {
                EltaTecApplication.context.getString(R.string.online_mode_connection_closed)
                    .also(main::showMessage)
            }
        }
        "dismiss" -> if (main.isOnline() && main.homeNotifications.items.value.any { it.id == item.id }) EltaTecApplication.webSocketClient.send(
            HomeNotificationsRequest(action = "dismiss", id = item.id), "home_notifications", false,
        )
    }
}
