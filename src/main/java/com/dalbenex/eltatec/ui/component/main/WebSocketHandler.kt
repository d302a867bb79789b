/*
 * Connects the app's WebSocket client and routes every decoded server message to the view model
 * that owns it. connect installs the token, reconnect and foreground callbacks on the shared
 * client, starts one coroutine that collects decoded messages through ConnectContentCollector, and
 * then opens the socket. handleSocketEvent sorts each message into normal replies and failures.
 * Normal replies go to per-type handlers. Failures go to the chat delivery path for send_message,
 * or are matched against the pending request table and passed to handleRequestFailure. That method
 * rolls back the state the failed request had set, then shows a notice unless a branch returns
 * first.
 */
package com.dalbenex.eltatec.ui.component.main

import com.dalbenex.eltatec.ui.component.main.navigation.NavigationDestination
import com.dalbenex.eltatec.ui.component.main.navigation.ViewState
import androidx.compose.ui.text.input.TextFieldValue
import androidx.lifecycle.LifecycleCoroutineScope
import com.google.gson.JsonObject
import com.google.gson.reflect.TypeToken
import com.dalbenex.eltatec.EltaTecApplication
import com.dalbenex.eltatec.R
import com.dalbenex.eltatec.data.model.User
import com.dalbenex.eltatec.data.model.websocket.ContentListResponse
import com.dalbenex.eltatec.data.model.websocket.ContentSeenAddResponse
import com.dalbenex.eltatec.data.model.websocket.Event
import com.dalbenex.eltatec.data.model.websocket.EventParticipantResponse
import com.dalbenex.eltatec.data.model.websocket.EventResponse
import com.dalbenex.eltatec.data.model.websocket.EventItemResponse
import com.dalbenex.eltatec.data.model.websocket.FcEventUserStats
import com.dalbenex.eltatec.data.model.websocket.EventSeenAddResponse
import com.dalbenex.eltatec.data.model.websocket.FcEventSummary
import com.dalbenex.eltatec.data.model.websocket.EltatecNotificationResponse
import com.dalbenex.eltatec.data.model.websocket.GameShopDetailResponse
import com.dalbenex.eltatec.data.model.websocket.HomeNotificationsResponse
import com.dalbenex.eltatec.data.model.websocket.PlanetActionResponse
import com.dalbenex.eltatec.data.model.websocket.RequestFailed
import com.dalbenex.eltatec.data.websocket.service.DecodedWebSocketEvent
import com.dalbenex.eltatec.data.websocket.service.observeSocketMessages
import com.dalbenex.eltatec.ui.component.chat.ChatCoordinator
import com.dalbenex.eltatec.ui.component.chat.ChatDeliveryStatus
import com.dalbenex.eltatec.ui.component.chat.ChatViewModel
import com.dalbenex.eltatec.ui.component.login.LoginViewModel
import com.dalbenex.eltatec.utils.WebSocketRequests
import java.util.UUID
import java.util.concurrent.CancellationException
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Holds the view models and coordinator that incoming messages update. The client itself is the
 * process-wide EltaTecApplication.webSocketClient, so every callback installed here replaces
 * whatever callback was on that client before.
 */
class WebSocketHandler(
    val activity: MainActivity,
    val lifecycleScope: LifecycleCoroutineScope,
    val mainViewModel: MainViewModel,
    val chatViewModel: ChatViewModel,
    val planetViewModel: PlanetViewModel,
    val chatCoordinator: ChatCoordinator,
    val loginViewModel: LoginViewModel
) {
    /**
     * The coroutine collecting socket messages; connect starts a new one only when this is null or
     * no longer active.
     */
    var socketJob: Job? = null

    /**
     * Created once per handler, so each connect call adds this same listener instance to the
     * client.
     */
    val socketListener = WebSocketHandlerSocketListener(this)

    /**
     * Must run before the socket opens, because it sets the token and installs the callbacks that
     * the connection attempt and later reconnects call.
     */
    fun connect(initialToken: String) {
        // One mutable holder is shared by the rejected-token and reconnect callbacks, so a token
        // refreshed by one is seen by the other and by later reconnects.
        val socketToken = Ref.ObjectRef<String>().apply { element = initialToken }
        EltaTecApplication.webSocketClient.socketToken = initialToken
        // Runs on the main dispatcher and passes the rejected token together with the shared
        // holder to ConnectRejectedTokenLambda.
        EltaTecApplication.webSocketClient.rejectedTokenHandler = { rejectedToken ->
            withContext(Dispatchers.Main.immediate) {
                ConnectRejectedTokenLambda(this@WebSocketHandler, rejectedToken, socketToken)(this)
            }
        }
        // Runs before each reconnect. It records the client's connection id before suspending, so
        // it can later tell whether another connection started while the token was being fetched.
        EltaTecApplication.webSocketClient.reconnectPreHandle = { _ ->
            val reconnectConnectionId = EltaTecApplication.webSocketClient.connectionId
            val freshToken = withContext(Dispatchers.Main.immediate) {
                // Gets the token to reconnect with on the main dispatcher from ValidTokenLambda,
                // reading the shared holder.
                ValidTokenLambda(this@WebSocketHandler, socketToken)(this)
            }
            if (freshToken.isNullOrBlank()) {
                // Throwing CancellationException stops this reconnect attempt when no usable token
                // exists, whether the result is null or only whitespace.
                throw CancellationException("No valid token available for WebSocket reconnect")
            }
            synchronized(EltaTecApplication.webSocketClient) {
                if (reconnectConnectionId != EltaTecApplication.webSocketClient.connectionId) {
                    throw CancellationException("Connection changed while preparing reconnect")
                }
                // The client and the holder are written only when the token actually changed, and
                // both are written so they stay equal.
                if (freshToken != socketToken.element) {
                    EltaTecApplication.webSocketClient.socketToken = freshToken
                    socketToken.element = freshToken
                }
            }
        }
        // Maps the client's foreground flag to the view model's lifecycle string and calls
        // onNetworkLifecycleChanged only on a real change, so repeated events with the same value
        // cause no work.
        EltaTecApplication.webSocketClient.appForegroundStateListener = { foreground ->
            val lifecycle = if (foreground) "foreground" else "background"
            if (mainViewModel.networkLifecycle != lifecycle) {
                mainViewModel.networkLifecycle = lifecycle
                mainViewModel.onNetworkLifecycleChanged()
            }
        }
        // Applies the client's current foreground state at once, since the listener above only
        // reports later changes.
        val lifecycle = if (EltaTecApplication.webSocketClient.appForegroundState) "foreground" else "background"
        if (mainViewModel.networkLifecycle != lifecycle) {
            mainViewModel.networkLifecycle = lifecycle
            mainViewModel.onNetworkLifecycleChanged()
        }
        // Asks for a high-priority reconnect whenever at least one operation is active; with zero
        // active operations it returns false.
        EltaTecApplication.webSocketClient.highPriorityReconnectChecker = { activeOperations ->
            activeOperations > 0
        }
        // Calling connect again while collection is running keeps the existing collector, so
        // messages are not handled twice.
        if (socketJob?.isActive != true) {
            socketJob = lifecycleScope.launch {
                // Decoded messages from the client and the content service flow into
                // ConnectContentCollector until lifecycleScope is cancelled.
                observeSocketMessages(
                    EltaTecApplication.webSocketClient,
                    mainViewModel.unifiedContentService,
                ).collect(ConnectContentCollector(this@WebSocketHandler))
            }
        }
        EltaTecApplication.webSocketClient.socketListeners.add(socketListener)
        // A new connection sends app_init again (once per connection).
        mainViewModel.appInitSent = false
        // Opens the socket last, after the token, callbacks, collector and app_init reset are all
        // in place.
        EltaTecApplication.webSocketClient.connect()
    }

    /**
     * Handles one decoded message received on connection connectionId. A message counts as a
     * failure when its type is request_failed or it carries an activityFailure; every other
     * message takes the first branch and returns from there.
     */
    fun handleSocketEvent(
        decoded: DecodedWebSocketEvent,
        connectionId: Long
    ) {
        if (decoded.type != "request_failed" && decoded.activityFailure == null) {
            val requestId = decoded.requestId
            if (requestId != null) {
                // A successful reply clears its pending request by id, so the failure matching
                // further down can no longer claim it.
                EltaTecApplication.webSocketClient.requests.complete(requestId)
            }
            when (decoded.type) {
                "home_notifications" -> {
                    // Replaces the home notification list. A message missing a non-blank stream
                    // id, a revision or its items leaves the list unchanged, and so does any item
                    // that fails validation.
                    val payload = Event(
                        decoded.type,
                        decoded.decodePayload<HomeNotificationsResponse>(object : TypeToken<HomeNotificationsResponse>() {}.type),
                        decoded.requestId,
                    ).payload as HomeNotificationsResponse
                    val store = mainViewModel.homeNotifications
                    // A new connection starts a fresh notification stream
                    if (store.connectionId != connectionId) {
                        store.connectionId = connectionId
                        store.streamId = null
                        store.revision = null
                    }
                    if (connectionId == store.connectionId && payload.success) {
                        val streamId = payload.streamId?.takeIf { it.isNotBlank() } ?: return
                        val revision = payload.revision ?: return
                        val items = payload.items ?: return
                        // Every item must have its required text fields non-blank and its required
                        // objects present, and no two items may share an id. For example, two
                        // items with id "n1" make the whole message invalid. An exception thrown
                        // during the check also counts as invalid.
                        val valid = runCatching {
                            items.all { item ->
                                item.id.isNotBlank() && item.kind.isNotBlank() && item.section.isNotBlank() &&
                                    item.entity.type.isNotBlank() && item.entity.code.isNotBlank() &&
                                    item.entity.name != null && item.entity.avatarImageUrl != null &&
                                    item.state != null && item.updatedAt != null && item.target != null &&
                                    item.actions.all { it.isNotBlank() }
                            } && items.map { it.id }.toSet().size == items.size
                        }.getOrDefault(false)
                        if (!valid) return
                        // Within a known stream only newer revisions are applied
                        val previousStreamId = store.streamId
                        // Once a stream is known, a message from another stream is dropped, and so
                        // is one that is not newer. For example, with stored revision 5, revision
                        // 5 is ignored and 6 is applied. With no stored revision the limit is -1,
                        // so any revision of 0 or more passes.
                        if (previousStreamId != null) {
                            if (previousStreamId != streamId) return
                            if (revision <= (store.revision ?: -1L)) return
                        }
                        store.streamId = streamId
                        store.revision = revision
                        store.items.value = items.toList()
                        // Passes the set of target content codes from content_reply items, so
                        // duplicates collapse into one entry and items without a code are skipped.
                        mainViewModel.onContentReplyNotifications(
                            payload.items.orEmpty().filter { it.kind == "content_reply" }
                                .mapNotNull { it.target.contentCode }.toSet()
                        )
                        // Only game_activity items whose activity status is running are passed on.
                        planetViewModel.applyActivities(
                            payload.items.orEmpty().filter { it.kind == "game_activity" }
                                .mapNotNull { it.activity }.filter { it.status == "running" }
                        )
                        // Runs after applyActivities so it sees the updated activity list. A
                        // pending game session that is no longer among the experience activities
                        // is cleared.
                        val pendingSessionId = mainViewModel.pendingGameActivitySessionId
                        if (pendingSessionId != null &&
                            planetViewModel.experienceActivities.none { it.sessionId == pendingSessionId }
                        ) {
                            mainViewModel.pendingGameActivitySessionId = null
                        }
                    }
                }

                "smart_upload_start", "smart_upload_request_chunk", "smart_upload_complete", "smart_upload_error",
                "smart_upload_cancel",
                -> mainViewModel.onSmartUploadEvent(decoded, connectionId)

                "set_notification_mode",
                "open_conversation",
                "new_message",
                "get_notification_mode",
                -> chatCoordinator.receive(decoded, connectionId)

                "eltatec_notification" -> {
                    // Shows every server notification. While a channel change is pending, a
                    // notification matching that command's success or failure text also reloads
                    // the channel list and clears the pending change.
                    val data = Event(
                        decoded.type,
                        decoded.decodePayload<EltatecNotificationResponse>(object : TypeToken<EltatecNotificationResponse>() {}.type),
                        decoded.requestId,
                    ).payload as EltatecNotificationResponse
                    val mutation = mainViewModel.channelMutation
                    // add and update each have their own text; any other command, leave included,
                    // shares the third suffix, so a leave is matched by that suffix's success or
                    // failure text.
                    val suffix = mutation?.let { if (it.command == "add") "添加" else if (it.command == "update") "修改" else "删除" }
                    if (mutation != null && (data.notification == "${suffix}成功" || data.notification == "${suffix}失败")) {
                        mainViewModel.squareService.getChannelList()
                        mainViewModel.channelMutation = null
                        // An edited channel's page is filled again, so it shows the name the server stored.
                        if (mutation.command == "update" && data.notification == "${suffix}成功") {
                            mainViewModel.requestChannelFill(mutation.channel.channelCode, true)
                        }
                        // A channel left for good takes its pages, and its posts' threads, off the back stack.
                        if (mutation.command == "leave" && data.notification == "${suffix}成功") {
                            val code = mutation.channel.channelCode
                            // Collects the content codes of thread pages on the stack whose
                            // resolved item belongs to the channel that was left; a thread whose
                            // item cannot be resolved is kept.
                            val threads = mainViewModel.destinationStack.filterIsInstance<NavigationDestination.ContentThread>()
                                .map { it.contentCode }
                                .filter { mainViewModel.unifiedContentService.store.getResolvedItem(it)?.channelCode == code }
                                .toSet()
                            // The predicate built from the channel code and those thread codes
                            // decides which stack entries removeAll takes out.
                            val dropped = MainCaptureLambda(code, threads, 7)
                            // The page beneath them is shown, or the tab when none is left.
                            if (mainViewModel.destinationStack.removeAll { dropped(it) as Boolean }) {
                                // Runs only when removeAll reports that something was removed, so
                                // a leave with no related pages leaves the current view as it is.
                                mainViewModel.viewState = mainViewModel.destinationStack.lastOrNull()
                                    ?.let { ViewState.Destination(it) } ?: ViewState.MainPage(mainViewModel.currentScreen)
                            }
                        }
                    }
                    mainViewModel.showNotice(data.notification)
                }

                "get_user_info" -> {
                    val data = Event(
                        decoded.type,
                        decoded.decodePayload<User>(object : TypeToken<User>() {}.type),
                        decoded.requestId,
                    ).payload as User
                    // The session's first user info also makes the signed-in user current.
                    if (loginViewModel.hasCompletedLogin && mainViewModel.currentUser.value.userCode.isNotBlank()) {
                        mainViewModel.settingUserInfo(data)
                    } else {
                        mainViewModel.settingLoginUserInfo(data)
                    }
                    mainViewModel.refreshSettings()
                }

                "get_event_participant" -> {
                    val data = Event(
                        decoded.type,
                        decoded.decodePayload<EventParticipantResponse>(object : TypeToken<EventParticipantResponse>() {}.type),
                        decoded.requestId,
                    ).payload as EventParticipantResponse
                    mainViewModel.onEventParticipants(data, decoded.requestId)
                }

                "event_seen_add" -> {
                    // A payload that fails to decode becomes null, and onEventSeenAdd receives
                    // null data and a null errorType.
                    val data = runCatching {
                        Event(
                            decoded.type,
                            decoded.decodePayload<EventSeenAddResponse>(object : TypeToken<EventSeenAddResponse>() {}.type),
                            decoded.requestId,
                        ).payload as EventSeenAddResponse
                    }.getOrNull()
                    planetViewModel.onEventSeenAdd(
                        decoded.requestId,
                        data,
                        data?.errorType,
                    )
                }

                "get_event_list" -> planetViewModel.onEventPage(
                    decoded.requestId,
                    Event(decoded.type, decoded.decodePayload<List<EventResponse>>(EventListTypeToken().type), decoded.requestId)
                        .payload as List<EventResponse>,
                )

                "get_upcoming_event_list" -> planetViewModel.upcomingEvents.apply { clear() }.addAll(
                    Event(decoded.type, decoded.decodePayload<List<EventResponse>>(EventListTypeToken().type), decoded.requestId)
                        .payload as List<EventResponse>,
                )

                "get_event_item_list" -> {
                    val items = Event(decoded.type, decoded.decodePayload<List<EventItemResponse>>(EventItemListTypeToken().type), decoded.requestId)
                        .payload as List<EventItemResponse>
                    // The whole item list is replaced by this reply, not merged with it.
                    planetViewModel.eventItems.clear()
                    planetViewModel.eventItems.addAll(items)
                }

                "get_user_event_stats" -> planetViewModel.updateEventUserStats(
                    Event(decoded.type, decoded.decodePayload<FcEventUserStats>(EventUserStatsTypeToken().type), decoded.requestId).payload as FcEventUserStats,
                )

                "game_shop_detail" -> {
                    // Completes the game share link only for the share request still waiting. A
                    // reply that cannot be decoded is reported to the loader as invalid_response
                    // with the reply's request id.
                    val data = runCatching {
                        Event(
                            decoded.type,
                            decoded.decodePayload<GameShopDetailResponse>(object : TypeToken<GameShopDetailResponse>() {}.type),
                            decoded.requestId,
                        ).payload as GameShopDetailResponse
                    }.getOrNull()
                    if (data == null) {
                        mainViewModel.eventShare.onErrorType(
                            connectionId,
                            decoded.requestId,
                            "invalid_response",
                        )
                    } else {
                        val loader = mainViewModel.eventShare
                        val state = loader.state.value
                        // Only the share request still waiting on this connection may complete
                        if (state == null || state.kind != ShareLinkKind.EXPERIENCE || data.requestId != loader.requestId) return
                        val loaderConnectionId = loader.pendingRevision
                        // pendingRevision is compared to the connection id, so a reply that
                        // arrives on a newer connection than the one the request was sent on is
                        // ignored; the game id must also equal the shared code.
                        if (loaderConnectionId == null || connectionId != loaderConnectionId || data.gameId != state.code) return
                        // A reply with ok false passes the server's reason to the loader. A reply
                        // with ok true whose embedded game id differs from the shared code is
                        // reported as invalid_response.
                        if (!data.ok) {
                            loader.onErrorType(connectionId, data.requestId, data.reason)
                            return
                        }
                        if (data.game?.gameId != state.code) {
                            loader.onErrorType(connectionId, data.requestId, "invalid_response")
                            return
                        }
                        // The pending request is cancelled before the state moves to READY with
                        // the game.
                        loader.cancelRequest()
                        loader.mutableState.value = state.copy(
                            phase = EventSharePhase.READY,
                            game = data.game,
                        )
                    }
                }

                "get_event_summary" -> {
                    Event(
                        decoded.type,
                        decoded.decodePayload<List<FcEventSummary>>(FcEventSummaryListTypeToken().type),
                        decoded.requestId,
                    )
                }

                "get_event_detail" -> {
                    // An event detail reply serves two callers. A request id in
                    // pendingEventDetailRequests is a refresh sent from handleRequestFailure; any
                    // other reply goes to the share loader.
                    val data = runCatching {
                        Event(
                            decoded.type,
                            decoded.decodePayload<EventResponse>(object : TypeToken<EventResponse>() {}.type),
                            decoded.requestId,
                        ).payload as EventResponse
                    }.getOrNull()
                    val requestId = decoded.requestId
                    // remove returns true only for an id that was still pending, so each refresh
                    // reply is consumed once. A refresh reply with no data or a blank event code
                    // changes nothing.
                    if (requestId != null && planetViewModel.pendingEventDetailRequests.remove(requestId)) {
                        data?.takeIf { it.eventCode.isNotBlank() }?.let { detail ->
                            val shared = detail.convertToWgs84()
                            // The converted event replaces every entry with the same code in every
                            // list, and the open detail page is updated only when it shows that
                            // event.
                            planetViewModel.eventLists.value = planetViewModel.eventLists.value.mapValues { (_, events) ->
                                events.map {
                                    if (it.eventCode == shared.eventCode) shared else it
                                }
                            }
                            planetViewModel.onEventListsChanged()
                            if (mainViewModel.eventDetail.eventCode == detail.eventCode) {
                                mainViewModel.updateEventDetail(detail.convertToWgs84())
                            }
                        }
                    } else if (data == null) {
                        // A reply that is not a refresh and cannot be decoded is reported to the
                        // share loader as invalid_response.
                        mainViewModel.eventShare.onErrorType(
                            connectionId,
                            decoded.requestId,
                            "invalid_response",
                        )
                    } else {
                        val loader = mainViewModel.eventShare
                        val shareRequestId = decoded.requestId
                        val state = loader.state.value
                        // Unlike the game case, this reply is matched by the message's own request
                        // id. The id must be present and equal the loader's id, and the loader
                        // must be sharing an event.
                        if (
                            state == null ||
                            state.kind != ShareLinkKind.EVENT ||
                            shareRequestId == null ||
                            shareRequestId != loader.requestId
                        ) return
                        val loaderConnectionId = loader.pendingRevision
                        if (loaderConnectionId == null || connectionId != loaderConnectionId || data.eventCode != state.code) return
                        loader.cancelRequest()
                        // The state moves to READY with the event, and game is set to null so no
                        // game from earlier is kept.
                        loader.mutableState.value = state.copy(
                            phase = EventSharePhase.READY,
                            event = data,
                            game = null,
                        )
                    }
                }

                "content_seen_add" -> {
                    // Only a payload whose success is exactly false reports failure, so a decoded
                    // reply without that flag, or one that fails to decode, reports success with a
                    // null errorType.
                    val data = runCatching {
                        Event(
                            decoded.type,
                            decoded.decodePayload<ContentSeenAddResponse>(object : TypeToken<ContentSeenAddResponse>() {}.type),
                            decoded.requestId,
                        ).payload as ContentSeenAddResponse
                    }.getOrNull()
                    mainViewModel.unifiedContentService.onSeenAddResult(
                        decoded.requestId,
                        data?.errorType,
                        data?.success != false,
                    )
                }

                // Contact and studio messages go to their view-model handlers, which ignore any
                // other type (the planet collects its own messages).
                else -> {
                    // Both handlers receive every type not listed above, each with the message and
                    // its type.
                    mainViewModel.dispatchContactEvent(decoded, decoded.type)
                    mainViewModel.handleStudioMessage(decoded, decoded.type)
                }
            }
            return
        }
        // An activity failure attached to the message takes precedence; otherwise the payload is
        // decoded as a RequestFailed.
        val failed = decoded.activityFailure
            ?: Event(
                decoded.type,
                decoded.decodePayload<RequestFailed>(object : TypeToken<RequestFailed>() {}.type),
                decoded.requestId,
            ).payload as RequestFailed
        // Failed chat sends are handled here by request id and never reach the pending-request
        // matching below.
        if (failed.requestType == "send_message") {
            val requestId = decoded.requestId
            val target = chatCoordinator.mainViewModel
            val chat = chatCoordinator.chatViewModel
            when (failed.requestType) {
                "send_message" -> with(chat) {
                    // A failure whose request id has no pending delivery, or whose delivery is
                    // already rejected, is ignored, so a repeated failure has no further effect.
                    val delivery = deliveries.pendingById[requestId] ?: return
                    if (delivery.status == ChatDeliveryStatus.REJECTED) return
                    deliveryJobs.remove(delivery.id)?.cancel()
                    // busy, internal and internal_error mark the delivery as unconfirmed, since
                    // the server may still have stored it; any other error type marks it rejected.
                    val unconfirmed = failed.errorType in setOf(
                        "busy",
                        "internal",
                        "internal_error",
                    )
                    deliveries.updateStatus(
                        delivery.id,
                        if (unconfirmed) {
                            ChatDeliveryStatus.UNCONFIRMED
                        } else {
                            ChatDeliveryStatus.REJECTED
                        },
                    )
                    // The notice and the draft restore happen only while the conversation this
                    // delivery targets is the one open.
                    if (chatCoordinator.getConversationTarget() != (delivery.payload.type to delivery.payload.targetCode)) return
                    target.showNoticeRes(
                        if (unconfirmed) {
                            R.string.chat_message_unconfirmed
                        } else {
                            R.string.chat_message_rejected
                        },
                    )
                    // For a rejected delivery with mediaType 0, the content and its quote are put
                    // back into the input, but only when the input is empty and no quote is set,
                    // so the user's current draft is not overwritten.
                    if (
                        !unconfirmed &&
                        delivery.payload.mediaType == 0 &&
                        text.value.text.isEmpty() &&
                        target.quotingUnifiedContent == null
                    ) {
                        text.value = TextFieldValue(delivery.payload.content)
                        target.quotingUnifiedContent = delivery.quote
                    }
                    return
                }
            }
            return
        }
        val requests = EltaTecApplication.webSocketClient.requests
        val requestId = decoded.requestId
        // A failure only matches a request of the same type sent on this connection within two minutes
        val request = synchronized(requests) {
            val pending = requests.pending[requestId]
            if (
                pending != null &&
                pending.type == failed.requestType &&
                pending.connectionId == connectionId &&
                requests.clock() - pending.createdAt <= 120000L
            ) {
                (requests.pending as MutableMap<String?, WebSocketRequests.Request>).remove(requestId)
                pending
            } else {
                null
            }
        } ?: return
        handleRequestFailure(request, failed)
    }

    /**
     * Undoes the local effect of a request the server rejected. Types with their own rollback
     * return early. The rest pass through chapter, planet action and per-type cleanup, then the
     * latest-request check, and end with a notice built from the failure.
     */
    fun handleRequestFailure(
        request: com.dalbenex.eltatec.utils.WebSocketRequests.Request,
        failed: RequestFailed
    ) {
        when (request.type) {
            "set_relationship_tree" -> {
                // Removing the stored tree for this request id hands it to the revert, so it
                // cannot be reverted twice.
                mainViewModel.revertPendingRelationshipTree(PendingRelationshipTrees.trees.remove(request.id))
                return
            }
            "set_contact_category" -> {
                PendingContactCategories.categories.remove(request.id)?.let {
                    rollbackPendingContactChange(mainViewModel, it)
                }
                return
            }
            "set_notification_mode" -> {
                chatViewModel.cancelNotificationModeWrite(request.id)
                return
            }
            "get_event_detail" -> {
                // A failed background refresh only stops being pending; any other detail request
                // reports the error to the share loader.
                if (planetViewModel.pendingEventDetailRequests.remove(request.id)) return
                mainViewModel.eventShare.onErrorType(
                    request.connectionId,
                    request.id,
                    failed.errorType,
                )
                return
            }
            "game_shop_detail" -> {
                val loader = mainViewModel.eventShare
                // Only the loader's current request on its own connection is failed here. Any
                // other game_shop_detail failure continues to the general handling below.
                if (
                    request.id == loader.requestId &&
                    loader.pendingRevision == request.connectionId
                ) {
                    mainViewModel.eventShare.onErrorType(
                        request.connectionId,
                        request.id,
                        failed.errorType,
                    )
                    return
                }
            }
            "game_playback" -> {
                // The playback timeout is cleared only when playback belongs to the current
                // account and reject accepts this request id.
                if (
                    planetViewModel.routePlayback.owner == planetViewModel.currentAccount() &&
                    planetViewModel.routePlayback.reject(request.id, failed.errorType)
                ) {
                    planetViewModel.routePlaybackTimeout?.cancel()
                    planetViewModel.routePlaybackTimeout = null
                }
                return
            }
        }
        // A failure that failChapterRequest accepts is finished there, before the general
        // handling.
        if (planetViewModel.failChapterRequest(request.id, failed.errorType, failed.message)) return
        // When the pending bottom action is this request, the failure becomes an action response
        // whose reason code is the error type, or request_failed when the error type is blank.
        val actionHandled = planetViewModel.planetBottom.pendingAction?.id == request.id
        if (actionHandled) {
            planetViewModel.handlePendingActionResponse(
                PlanetActionResponse(
                    reasonCode = failed.errorType.ifBlank { "request_failed" },
                ),
                request.id,
            )
            return
        }
        if (request.type == "planet_location") {
            // Failed planet location requests need no further handling
            return
        }
        val payload = request.payload.asJsonObject
        val requests = EltaTecApplication.webSocketClient.requests
        // Only the newest request for a key may change visible state
        val latestOwnerRequest = synchronized(requests) {
            // Compares this request's sequence with the newest one recorded for its key. Older
            // requests still do the per-type cleanup below but stop before changing what is shown.
            requests.latestSequences[request.key] == request.sequence
        }
        // The server's message is used unless it is blank; otherwise a local string is chosen by
        // error type.
        val message =
            failed.message.ifBlank {
                activity.getString(
                    if (failed.errorType == "activity_registration_closed") {
                        R.string.event_detail_registration_closed
                    } else {
                        R.string.ws_error_request_failed
                    },
                )
            }
        // Reads a field of the request payload, giving null when the field is missing or JSON
        // null.
        fun JsonObject.string(name: String): String? = get(name)
            ?.takeUnless { it.isJsonNull }
            ?.asString
        when (request.type) {
            "get_content_list" -> {
                // A failed content list is sent as an unsuccessful response to both the square and
                // the planet handlers, each of which receives the request id.
                val response = ContentListResponse(success = false, requestId = request.id)
                mainViewModel.handleSquareContentList(response)
                planetViewModel.handleContentList(response)
                return
            }
            "get_event_list" -> {
                planetViewModel.eventPaging.onRequestFailed(request.id)
                return
            }
            "event_seen_add" -> {
                planetViewModel.onEventSeenAdd(
                    request.id,
                    null,
                    failed.errorType,
                )
                return
            }
            "content_seen_add" -> {
                // When onSeenAddResult returns false, the failure continues to the general
                // handling and the notice.
                if (mainViewModel.unifiedContentService.onSeenAddResult(request.id, failed.errorType, false)) {
                    return
                }
            }
            "content_plus_add" -> {
                // The pending plus is removed for this request, and handling continues to the
                // notice.
                mainViewModel.unifiedContentService.removePendingPlus(request.id, null)
            }
        }
        if (!latestOwnerRequest) return
        if (request.type.startsWith("game_")) {
            val sessionId = payload.string("sessionId")
            // A game request carries the team version it was sent with. If that no longer matches
            // the session's durable version, the failure is outdated and is ignored; a request
            // without a session id or version is never treated as outdated.
            val requestVersion = payload.string("teamVersion")?.toLongOrNull()
            if (
                sessionId != null &&
                requestVersion != null &&
                requestVersion != planetViewModel.experienceTeam.durableVersion(sessionId)
            ) return
            sessionId?.let { planetViewModel.failExperienceSession(it, failed.errorType) }
        }
        when (request.type) {
            "get_content_thread" -> {
                val code = payload.string("contentCode") ?: return
                // Only a thread request still claimed for this content code is handled. The error
                // is shown only when that thread is the one on screen, and any stored destination
                // is reopened.
                val pending = mainViewModel.threadRequests.claimRequest(code) ?: return
                if (pending.first == mainViewModel.threadContentCode) {
                    mainViewModel.threadLoading = false
                    mainViewModel.threadError = message
                }
                pending.second?.let { mainViewModel.reopenThread(it) }
            }
            "game_purchase_list", "game_shop_list" -> {
                // The notice is shown only when the planet view model takes the error for this
                // request.
                if (!planetViewModel.consumeRequestError(request.type, request.id, message)) return
            }
            "game_session_pause", "game_session_resume", "game_session_finish" -> {
                val action = when (request.type) {
                    "game_session_pause" -> SessionAction.PAUSE
                    "game_session_resume" -> SessionAction.RESUME
                    else -> SessionAction.FINISH
                }
                // The failure is applied only while the control in progress is this same session
                // and action; for example, a failed pause while a resume is pending changes
                // nothing.
                if (planetViewModel.experienceControlTarget != (payload.string("sessionId") to action)) return
                planetViewModel.experienceControlTarget = null
                planetViewModel.experienceControlLoading = false
                planetViewModel.experiencePauseRequested = false
                planetViewModel.experienceErrorMessage = message
            }
            "game_session_start" -> {
                // Only a failure for the game whose start is pending clears the start state.
                if (payload.string("gameId") != planetViewModel.experiencePendingStartGameId) return
                planetViewModel.experiencePendingStartGameId = null
                planetViewModel.experienceControlLoading = false
                planetViewModel.experienceErrorMessage = message
            }
            "get_content" -> {
                val code = payload.string("contentCode") ?: return
                var hasOwnerState = false
                // A failure only affects content openings still waiting for this code. With no
                // such opening, no notice is shown.
                if (mainViewModel.pendingUnifiedContentOpenCode == code) {
                    mainViewModel.pendingUnifiedContentOpenCode = null
                    hasOwnerState = true
                }
                if (mainViewModel.pendingHomeContentOpen?.code == code) {
                    mainViewModel.cancelPendingHomeContentOpen()
                    hasOwnerState = true
                }
                if (!hasOwnerState) return
            }
            "set_event_item",
            "add_event_participant",
            "delete_event_participant",
            "get_user_event_stats",
            "get_event_item_list",
            -> {
                val code = payload.string("eventCode") ?: return
                if (request.type == "add_event_participant" || request.type == "delete_event_participant") {
                    // For joining or leaving, only the newest request recorded for this event code
                    // may fail it; the record and its pending sound are then dropped.
                    val participationRequests = mainViewModel.pendingParticipationRequests
                    if (participationRequests[code] != request.id) return
                    participationRequests.remove(code)
                    mainViewModel.confirmedOperationSounds.pendingOperations.remove(code)
                }
                if (failed.errorType == "event_ended") {
                    planetViewModel.markEventEnded(code)
                    if (mainViewModel.eventDetail.eventCode == code) {
                        mainViewModel.updateEventDetail(
                            mainViewModel.eventDetail.copy(canParticipate = false),
                        )
                    }
                }
                if (failed.errorType == "activity_registration_closed") {
                    // Every listed copy of the event is marked as closed for registration before
                    // the server is asked for fresh details.
                    planetViewModel.eventLists.value = planetViewModel.eventLists.value.mapValues { (_, events) ->
                        events.map { event ->
                            if (event.eventCode == code) {
                                event.copy(canParticipate = false)
                            } else {
                                event
                            }
                        }
                    }
                    planetViewModel.onEventListsChanged()
                    // Refresh the event so its registration state comes from the server
                    val detailRequestId = UUID.randomUUID().toString()
                    // The refresh id is tracked only when send reports that the message was sent,
                    // so a refresh that was never sent is not left pending.
                    if (
                        EltaTecApplication.webSocketClient.send(
                            "get_event_detail",
                            false,
                            detailRequestId,
                            mapOf("eventCode" to code),
                        )
                    ) {
                        planetViewModel.pendingEventDetailRequests.add(detailRequestId)
                    }
                    if (mainViewModel.eventDetail.eventCode == code) {
                        mainViewModel.updateEventDetail(
                            mainViewModel.eventDetail.copy(canParticipate = false),
                        )
                    }
                }
            }
            else -> {
                if (request.type.startsWith("smart_upload_")) {
                    // && binds tighter than ||, so preview-update failures always stop here, and
                    // start failures stop unless they match the pending start id.
                    if (
                        request.type == "smart_upload_preview_update" ||
                        request.type == "smart_upload_start" &&
                        request.id != mainViewModel.smartUploadService.pendingStartRequestId
                    ) return
                    val sessionId = payload.string("sessionId")
                    // A start failure belongs to the upload only while it awaits a start and has
                    // no session yet; any other upload failure must name the active session.
                    val ownsUpload = if (request.type == "smart_upload_start") {
                        mainViewModel.contentUpload.isAwaitingStart() &&
                            mainViewModel.activeContentUploadSessionId == null
                    } else {
                        !sessionId.isNullOrBlank() && sessionId == mainViewModel.activeContentUploadSessionId
                    }
                    if (!ownsUpload) return
                    mainViewModel.uploadError = message
                    mainViewModel.uploadStatusText = message
                    // Only a failed start ends the upload session and stops the upload; for other
                    // upload failures the session stays open.
                    if (request.type == "smart_upload_start") {
                        mainViewModel.endUploadSession(true)
                        mainViewModel.uploading = false
                    }
                }
            }
        }
        // Reached by every branch that did not return, so only failures that still affect what is
        // shown produce a notice.
        mainViewModel.showNotice(message)
    }
}
