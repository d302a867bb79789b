/*
 * Extension functions on PlanetViewModel run the game-experience side of the planet screen: the
 * catalog and purchase lists, the order-and-payment flow, and control of running game sessions.
 * Calls go out through experienceService or the web socket client. handleExperienceEvent routes
 * each decoded reply by type to a handler, and list handlers drop any reply whose request id is
 * not the one stored when the request was made. Session state lives in experienceTeam (a versioned
 * snapshot), experienceActivities (the rendered running sessions), experienceSession and
 * experienceDetailTargetSessionId; syncSessions, applyActivities and selectActivity keep these
 * consistent. A purchase moves through ExperiencePurchasePhase ORDERING, then PAYING, then
 * SUCCESS, FAILED or CANCELLED, with a generation counter and one shared job tying launch
 * commands, polls and timeouts to the current attempt.
 */
package com.dalbenex.eltatec.ui.component.main

import androidx.lifecycle.viewModelScope
import com.google.gson.reflect.TypeToken
import com.dalbenex.eltatec.EltaTecApplication
import com.dalbenex.eltatec.R
import com.dalbenex.eltatec.data.model.websocket.ContentMutationResponse
import com.dalbenex.eltatec.data.model.websocket.Event
import com.dalbenex.eltatec.data.model.websocket.GameCatalogDetail
import com.dalbenex.eltatec.data.model.websocket.GameOrderCreateResponse
import com.dalbenex.eltatec.data.model.websocket.GameOrderQueryResponse
import com.dalbenex.eltatec.data.model.websocket.GamePurchaseListResponse
import com.dalbenex.eltatec.data.model.websocket.GamePurchasePaidPush
import com.dalbenex.eltatec.data.model.websocket.GameSession
import com.dalbenex.eltatec.data.model.websocket.GameSessionDetailResponse
import com.dalbenex.eltatec.data.model.websocket.GameSessionMembership
import com.dalbenex.eltatec.data.model.websocket.GameSessionResponse
import com.dalbenex.eltatec.data.model.websocket.GameShopDetailResponse
import com.dalbenex.eltatec.data.model.websocket.GameShopListResponse
import com.dalbenex.eltatec.data.model.websocket.GeoGameResult
import com.dalbenex.eltatec.data.model.websocket.GeoGameState
import com.dalbenex.eltatec.data.model.websocket.HomeNotificationsRequest
import com.dalbenex.eltatec.data.model.websocket.OnlineModeBindingStatePayload
import com.dalbenex.eltatec.data.model.websocket.PlanetActionResponse
import com.dalbenex.eltatec.data.model.websocket.PlanetBottomContent
import com.dalbenex.eltatec.data.model.websocket.PlanetGameHint
import com.dalbenex.eltatec.data.model.websocket.PlanetGameListResponse
import com.dalbenex.eltatec.data.model.websocket.RealtimeActivityItem
import com.dalbenex.eltatec.data.websocket.service.DecodedWebSocketEvent
import com.dalbenex.eltatec.ui.component.theme.InterfaceSoundCue
import com.dalbenex.eltatec.ui.component.theme.SemanticInterfaceSounds
import com.dalbenex.eltatec.utils.LogUtil
import java.util.Locale
import java.util.UUID
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * Calls ensureConnection first, then marks the catalog as loading and stores a fresh request id,
 * so handleShopList accepts only the reply to this call and any earlier reply still in flight is
 * dropped. experienceRetryShopList stays true until an ok reply clears it. When
 * experienceService.isExperienceValid returns false, consumeRequestError runs with the same id:
 * the loading flag and the id are cleared at once and the network-disconnected text becomes the
 * shop error.
 */
internal fun PlanetViewModel.requestShopList() {
    ensureConnection()
    experienceCatalogLoading = true
    experienceShopError = null
    val requestId = UUID.randomUUID().toString()
    experienceShopListRequest = requestId
    experienceRetryShopList = true
    if (!experienceService.isExperienceValid(experienceEnvironment, requestId)) {
        consumeRequestError(
            expectedType = "game_shop_list", requestId = requestId,
            message = EltaTecApplication.context.getString(R.string.network_disconnected)
        )
    }
}

/**
 * Works like requestShopList but for the purchase list. The new id makes handlePurchaseList ignore
 * older replies. If experienceService.hasExperience returns false, the request fails at once. The
 * existing shop error is not cleared here, and a failure sets it only when no purchases are held
 * yet.
 */
internal fun PlanetViewModel.requestPurchaseList() {
    ensureConnection()
    experiencePurchasesLoading = true
    val requestId = UUID.randomUUID().toString()
    experiencePurchaseListRequest = requestId
    experienceRetryPurchaseList = true
    if (!experienceService.hasExperience(experienceEnvironment, requestId)) {
        consumeRequestError(
            expectedType = "game_purchase_list",
            requestId = requestId, message = EltaTecApplication.context.getString(R.string.network_disconnected)
        )
    }
}

/**
 * Blank URLs and URLs already recorded are skipped, so each failing model URL is logged and stored
 * at most once.
 */
internal fun PlanetViewModel.recordFailedModel(modelUrl: String) {
    if (modelUrl.isBlank() || experienceFailedModelUrls.contains(modelUrl)) return
    LogUtil.warn("ModelLoadError", "Failed URL: $modelUrl")
    experienceFailedModelUrls += modelUrl
}

/**
 * Starting a game only records the wanted game id and the loading state before
 * experienceService.removeExperience is called. The START reply in handleSessionResponse compares
 * its session's gameId with experiencePendingStartGameId. Clearing pendingHomeSessionId drops a
 * session that was still waiting to be selected from an earlier start.
 */
internal fun PlanetViewModel.startExperience(gameId: String) {
    if (gameId.isBlank()) return
    experienceControlLoading = true
    experiencePauseRequested = false
    experienceErrorMessage = null
    experiencePendingStartGameId = gameId
    pendingHomeSessionId = null
    experienceService.removeExperience(gameId)
}

/**
 * Finishing needs a non-blank id, a version that isSessionFresh still vouches for, and a session
 * the user may control. The checks run in that order, so an unvouched id triggers isSessionFresh's
 * refetch before control is checked. The (sessionId, FINISH) target lets only the matching FINISH
 * reply clear the loading state, and the team's durable version for the session is passed with the
 * id.
 */
internal fun PlanetViewModel.finishSession(sessionId: String) {
    if (sessionId.isBlank() || !isSessionFresh(sessionId) || !canControlSession(sessionId)) return
    experienceControlLoading = true
    experiencePauseRequested = false
    experienceControlTarget = sessionId to SessionAction.FINISH
    experienceService.recordVisit(sessionId, experienceTeam.durableVersion(sessionId))
}

/**
 * The deferred path applies only when the snapshot lacks the session and some purchased game names
 * it as its recoverable session. experienceResumeAfterDetail then makes handleSessionDetail call
 * resumeSession again once experienceTeam.applyUpdate accepts a detail for that id.
 */
internal fun PlanetViewModel.resumeSession(sessionId: String) {
    if (sessionId.isBlank()) return
    if (experienceTeam.sessions[sessionId] == null && experiencePurchasedGames.any {
            it.recoverableSessionId == sessionId &&
                it.hasRecoverableSession
        }
    ) {
        // Load the detail first; the resume is sent once it arrives.
        experienceResumeAfterDetail = sessionId
        experienceService.clearExperience(sessionId)
        return
    }
    // A session the snapshot no longer vouches for is not resumed; isSessionFresh has already
    // called clearExperience for it.
    if (!isSessionFresh(sessionId)) return
    // Making the resumed session the detail target is what lets the RESUME branch of
    // handleSessionResponse select it when the reply arrives.
    experienceDetailTargetSessionId = sessionId
    experienceControlLoading = true
    experiencePauseRequested = false
    experienceControlTarget = sessionId to SessionAction.RESUME
    experienceService.addExperience(sessionId, experienceTeam.durableVersion(sessionId))
}

/**
 * Returns the purchase flow to IDLE. Bumping the generation drains queued launch commands and
 * makes any command still held elsewhere fail isActiveLaunchCommand. The poll or timeout job is
 * cancelled before the pending order fields are emptied. experienceOrderResponsePending is left as
 * it is, so a still-owed order reply is still absorbed by handleOrderCreate, which then stops
 * because the phase is no longer ORDERING.
 */
internal fun PlanetViewModel.resetExperiencePurchase() {
    bumpPurchaseGeneration()
    cancelPollJob()
    experiencePurchasePhase = ExperiencePurchasePhase.IDLE
    experiencePurchasingGameId = null
    experiencePurchaseFailReason = null
    experiencePurchaseServerMessage = null
    experiencePendingOrderId = ""
    experiencePendingOutTradeNo = ""
    experiencePendingStoreProvider = ""
    experiencePendingGameId = ""
}

/**
 * Makes sessionId the followed session. Its activity, if listed, is selected, and the detail
 * target is set. A held detail belonging to another session is dropped, and then
 * experienceService.clearExperience is called for the id.
 */
internal fun PlanetViewModel.focusExperienceSession(sessionId: String) {
    if (sessionId.isBlank()) return
    val activity = experienceActivities.firstOrNull { it.sessionId == sessionId }
    if (activity != null) selectActivity(activity)
    experienceDetailTargetSessionId = sessionId
    if (experienceSessionDetail?.session?.sessionId != sessionId) experienceSessionDetail = null
    experienceService.clearExperience(sessionId)
}

/**
 * Drops one session from the local view: its activity, the selection and a pending home selection.
 * Only when it was the detail target is the detail cleared and the id offered on
 * experienceSessionEndedChannel; trySend does not suspend, so a full channel loses it. The
 * interrupt message appears only for a switched session and only when no start or home selection
 * is still pending.
 */
internal fun PlanetViewModel.removeExperienceSession(sessionId: String, switched: Boolean) {
    if (sessionId.isBlank()) return
    refreshExperienceState()
    val detailTarget = experienceDetailTargetSessionId == sessionId
    experienceActivities.removeAll { it.sessionId == sessionId }
    if (experienceSession?.sessionId == sessionId) experienceSession = null
    if (pendingHomeSessionId == sessionId) pendingHomeSessionId = null
    if (detailTarget) {
        experienceDetailTargetSessionId = null
        experienceSessionDetail = null
        experienceSessionEndedChannel.trySend(sessionId)
        if (switched && experiencePendingStartGameId == null &&
            pendingHomeSessionId == null
        ) {
            experienceErrorMessage =
                EltaTecApplication.context.getString(R.string.experience_switch_interrupt)
        }
    }
}

/**
 * Replaces the team snapshot with a membership push. Only running or paused sessions with an id
 * are kept, keyed by id, and the last entry wins for a duplicate id. A local copy survives when
 * its teamVersion is higher: local v5 against push v4 keeps the local copy, while v4 against v4
 * takes the push.
 */
internal fun PlanetViewModel.syncSessions(sessions: List<GameSession>) {
    val startTarget = experienceDetailTargetSessionId
    val team = experienceTeam
    val membershipSessions = sessions.filter { session ->
        session.sessionId.isNotBlank() &&
            session.status in
            listOf("running", "paused")
    }
        .associateBy { it.sessionId }
    // Keep a local snapshot when it carries a newer team version than the membership push.
    val changedSessions = membershipSessions.mapValues { (sessionId, update) ->
        team.sessions[sessionId]?.takeIf { it.teamVersion > update.teamVersion } ?: update
    }
    // A previous session counts as removed when it vanished, or when its version, peer user or
    // status differs from the kept entry. So a session that went from running to paused is listed
    // here even though it is still in the snapshot.
    val removedSessionIds = team.sessions.keys.filter { sessionId ->
        val previous = team.sessions.getValue(sessionId)
        val snapshot = changedSessions[sessionId]
        snapshot == null || snapshot.teamVersion != previous.teamVersion ||
            snapshot.peerUserCode != previous.peerUserCode ||
            snapshot.status != previous.status
    }.toSet()
    // Installing the snapshot also empties removedSessionIds, sets hasSnapshot and clears stale;
    // isSessionFresh and canControlSession read all three.
    team.sessions = changedSessions
    team.removedSessionIds.clear()
    team.hasSnapshot = true
    team.stale = false
    (experienceActivities.map { it.sessionId } + listOfNotNull(startTarget, experienceSession?.sessionId))
        .filter { experienceTeam.sessions[it]?.status != "running" }
        .distinct()
        .forEach {
            // Each listed activity, the captured detail target and the selected session that is
            // not running in the new snapshot (paused or missing) is removed locally, each id
            // once.
            removeExperienceSession(
                sessionId = it,
                switched = false
            )
        }
    // The detail is dropped when the selected session or the earlier target changed in any tracked
    // field, even if it is still present.
    if (experienceSession?.sessionId in removedSessionIds ||
        startTarget in removedSessionIds
    ) experienceSessionDetail = null
    // Running sessions from the push become activities: an existing entry is kept with the new
    // status, or a new game activity is built from the session. applyActivities then renders from
    // the snapshot, because hasSnapshot is now true.
    applyActivities(
        sessions.filter { it.status == "running" }.map { session ->
            experienceActivities.firstOrNull { it.sessionId == session.sessionId }?.copy(
                status = session.status
            )
                ?: RealtimeActivityItem(
                    type = "game", sessionId = session.sessionId,
                    gameId = session.gameId, status = session.status,
                    currentChapterIndex = session.currentChapterIndex,
                    updateTime = session.updateTime
                )
        }
    )
    // Read again because the removals above may have cleared the target. The detail is asked for
    // anew when the target changed or no detail is held.
    val detailTarget = experienceDetailTargetSessionId
    if (detailTarget != null && (detailTarget in removedSessionIds || experienceSessionDetail == null)) {
        experienceService.clearExperience(detailTarget)
    }
    // Every membership push ends with a purchase-list request, which also runs ensureConnection.
    requestPurchaseList()
}

/**
 * Builds the rendered activity list and reselects. With a team snapshot, the running snapshot
 * sessions decide which activities exist. Each takes its status, chapter and update time from the
 * snapshot, using the incoming entry first, then the current one, then a bare game item. An
 * incoming activity whose session is not running in the snapshot is dropped. Without a snapshot
 * the incoming list is used as given.
 */
internal fun PlanetViewModel.applyActivities(activities: List<RealtimeActivityItem>) {
    experienceTeam.expectedSessionIds = activities.map { it.sessionId }.toSet()
    experienceTeam.stale = false
    val rendered = if (experienceTeam.hasSnapshot) {
        experienceTeam.sessions.values.filter {
            it.status == "running"
        }.map { session ->
            (
                activities.firstOrNull { it.sessionId == session.sessionId } ?:
                    experienceActivities.firstOrNull { it.sessionId == session.sessionId } ?:
                    RealtimeActivityItem(type = "game", sessionId = session.sessionId, gameId = session.gameId)
                ).copy(
                status = session.status,
                currentChapterIndex = session.currentChapterIndex, updateTime =
                session.updateTime
            )
        }
    } else {
        activities
    }
    // The previous selection is captured so that the detail request at the end fires only when the
    // selection actually moved.
    val selectedId = experienceSession?.sessionId
    val previousIds = experienceActivities.map { it.sessionId }.toSet()
    // Sessions shown before but absent now are removed before the list is replaced, which also
    // clears a matching detail target and selection.
    val removedSessionIds = previousIds - rendered.map {
        it.sessionId
    }.toSet()
    removedSessionIds.forEach { removeExperienceSession(sessionId = it, switched = false) }
    experienceActivities.clear()
    experienceActivities.addAll(rendered)
    // A session awaiting selection from a START or RESUME reply wins once it appears in the list.
    // Otherwise the current selection is kept, then the first item, then none.
    val pending = pendingHomeSessionId?.takeIf {
        targetId ->
        rendered.any { it.sessionId == targetId }
    }
    val selected = rendered.firstOrNull { it.sessionId == pending } ?:
        rendered.firstOrNull { it.sessionId == experienceSession?.sessionId } ?: rendered.firstOrNull()
    selectActivity(selected)
    // The pending session is announced and cleared in the same pass, so it is announced once.
    if (pending != null) {
        pendingHomeSessionId = null
        experienceSessionStartedChannel.trySend(pending)
    }
    // When the selection moved to a session that is the detail target but has no detail yet,
    // clearExperience is called for it.
    if (selected != null && selected.sessionId != selectedId &&
        experienceDetailTargetSessionId == selected.sessionId &&
        experienceSessionDetail?.session?.sessionId != selected.sessionId
    ) {
        experienceService.clearExperience(selected.sessionId)
    }
}

/**
 * Sets experienceSession from the activity, preferring the snapshot's session and otherwise
 * building one from the activity's fields; null clears it. Reselecting the same id only refreshes
 * that object. The detail target follows the selection only when it was unset or was tracking the
 * previous selection, so a target set by focus or resume is kept. A held detail that does not
 * match the target is dropped.
 */
private fun PlanetViewModel.selectActivity(activity: RealtimeActivityItem?) {
    val previousId = experienceSession?.sessionId
    experienceSession = activity?.let {
        experienceTeam.sessions[it.sessionId] ?: GameSession(
            sessionId = it.sessionId,
            gameId = it.gameId,
            status = it.status,
            currentChapterIndex = it.currentChapterIndex,
            updateTime = it.updateTime
        )
    }
    if (activity != null && activity.sessionId == previousId) return
    if (experienceDetailTargetSessionId == null || experienceDetailTargetSessionId == previousId) {
        experienceDetailTargetSessionId = activity?.sessionId
    }
    if (experienceSessionDetail?.session?.sessionId != experienceDetailTargetSessionId) {
        experienceSessionDetail = null
    }
}

// A session may be controlled only while the team snapshot still vouches for its version;
// otherwise its detail is fetched again.
private fun PlanetViewModel.isSessionFresh(sessionId: String): Boolean {
    val team = experienceTeam
    // The outer check passes only when the team is not stale and either no snapshot exists yet or
    // the snapshot holds the session.
    if (!team.stale && (!team.hasSnapshot || team.sessions.containsKey(sessionId))) {
        // With no snapshot and an unknown session, nothing contradicts the control, so the session
        // counts as fresh.
        if (!team.sessions.containsKey(sessionId)) return true
        val teamVersion = team.durableVersion(sessionId)
        if (!team.stale && sessionId !in team.removedSessionIds) {
            val session = team.sessions[sessionId]
            if (session == null) {
                if (!team.hasSnapshot && teamVersion == null) return true
            } else if (teamVersion == session.teamVersion ||
                session.peerUserCode.isBlank() && teamVersion == null
            ) {
                return true
            }
        }
    }
    // Every refusal path ends here, so a rejected control also calls clearExperience for the id.
    experienceService.clearExperience(sessionId)
    return false
}

/**
 * Looks up the session in the team snapshot, then in the held detail, then in the selected
 * session; an id found in none of them cannot be controlled. Control is allowed for a session with
 * a blank peerUserCode, or when the cached current session's owner is non-blank and equals the
 * session's userCode. In both cases the team must not be stale.
 */
internal fun PlanetViewModel.canControlSession(sessionId: String): Boolean {
    val session = experienceTeam.sessions[sessionId]
        ?: experienceSessionDetail?.session?.takeIf { it.sessionId == sessionId }
        ?: experienceSession?.takeIf { it.sessionId == sessionId }
        ?: return false
    val owner = businessDataCache.currentSession().owner ?: ""
    return (session.peerUserCode.isBlank() || owner.isNotBlank() && session.userCode == owner) &&
        !experienceTeam.stale
}

/**
 * An anonymous TypeToken subclass captures T's full generic type, which is why the function is
 * inline with a reified T. A plain Class would lose type arguments such as the Any in
 * ContentMutationResponse<Any>. The resulting event keeps the message's type and requestId.
 */
private inline fun <reified T> DecodedWebSocketEvent.decodeEvent(): Event<T> {
    val payloadType = object : TypeToken<T>() {}.type
    return Event(type, decodePayload<T>(payloadType), requestId)
}

/**
 * Entry point for decoded experience events. game_playback, and any message handleChapterResponse
 * accepts, are taken before the switch. The switch uses eventType when given and the message's own
 * type otherwise, and unknown types fall through with no effect. An exception from decoding or
 * from any handler is caught and logged, and it clears experienceControlLoading so the controls do
 * not stay loading.
 */
internal fun PlanetViewModel.handleExperienceEvent(
    message: DecodedWebSocketEvent,
    eventType: String?
) {
    try {
        if (message.type == "game_playback") {
            handleRoutePlaybackResponse(message)
            return
        }
        if (handleChapterResponse(message)) return
        when (eventType ?: message.type) {
            "geo_game_result" -> {
                // A geo game result replaces the runtime state. On success the perspective becomes
                // 2d before the mode is recomputed.
                experienceGeoResult = message.decodeEvent<GeoGameResult>()
                    .payload
                experienceRuntimeState = null
                if (experienceGeoResult?.result == "success") {
                    experienceGamePerspective =
                        "2d"
                }
                updateExperienceMode()
            }

            "planet_map_state" -> {
                applyGameState(
                    message.decodeEvent<GeoGameState>().payload
                )
            }

            "planet_bottom_content" -> {
                applyPlanetBottomContent(
                    message.decodeEvent<PlanetBottomContent>().payload
                )
            }

            "planet_game_hint" -> {
                applyPlanetGameHint(
                    message.decodeEvent<PlanetGameHint>().payload
                )
            }

            "game_planet_list" -> {
                planetGameDiscovery.receive(
                    message.decodeEvent<PlanetGameListResponse>().payload
                )
            }

            "planet_action" -> {
                handlePendingActionResponse(
                    message.decodeEvent<PlanetActionResponse>().payload,
                    message.requestId
                )
            }

            "planet_location" -> {
                // A failed location sync is only logged; nothing else changes.
                val payload = message.decodeEvent<PlanetActionResponse>().payload
                if (!payload.ok) {
                    LogUtil.warn("PlanetViewModel", "map location synchronization failed: ${payload.failureCode}")
                }
            }

            "realtime_activity_list" -> requestHomeNotifications()
            "content_join", "content_leave" -> finishPlanetAction(message.decodeEvent<ContentMutationResponse<Any>>().payload)
            "game_shop_list" -> handleShopList(message)
            "game_shop_detail" -> {
                experienceMapDetail.onResponse(
                    message.decodeEvent<GameShopDetailResponse>().payload,
                    experiencePurchaseRevision
                )
            }

            "game_purchase_list" -> handlePurchaseList(message)
            "game_order_create" -> handleOrderCreate(message)
            "game_order_query" -> handleOrderQuery(message)
            "game_purchase_paid" -> handlePurchasePaid(message)
            "game_session_membership" -> {
                // A push with no session list is read as empty, which leaves syncSessions with an
                // empty snapshot and removes every local session.
                syncSessions(message.decodeEvent<GameSessionMembership>().payload.sessions.orEmpty())
            }

            "game_session_detail" -> handleSessionDetail(message)
            "game_session_start" -> handleSessionResponse(message, SessionAction.START)
            "game_session_resume" -> handleSessionResponse(message, SessionAction.RESUME)
            "game_session_pause" -> handleSessionResponse(message, SessionAction.PAUSE)
            "game_session_finish" -> handleSessionResponse(message, SessionAction.FINISH)
            "online_mode_binding_state" -> {
                // The binding is keyed by bindingId and peer user code, and a missing binding
                // gives an empty key. Only a key change does any work, so repeated pushes of the
                // same binding are ignored. On a change, markUnboundSessions gets the new binding
                // id, shared purchases are removed and shared shop games become community ones.
                // The purchase revision moves on, an open game detail is reopened, and both lists
                // are requested again.
                val binding =
                    message.decodeEvent<OnlineModeBindingStatePayload>().payload.binding
                val bindingKey =
                    binding?.let { "${it.bindingId}:${it.peerUserCode}" }.orEmpty()
                if (experienceBindingKey != bindingKey) {
                    experienceBindingKey = bindingKey
                    experienceTeam.markUnboundSessions(
                        binding?.bindingId.orEmpty()
                    )
                    experiencePurchasedGames.removeAll { it.shared }
                    experienceShopGames.replaceAll { it.asCommunityGame() }
                    experienceSelectedGame = experienceSelectedGame?.asCommunityGame()
                    experiencePurchaseRevision++
                    experienceMapDetail.gameId?.let { openPlanetGameDetail(it) }
                    requestShopList()
                    requestPurchaseList()
                    refreshExperienceState()
                }
            }
        }
    } catch (exception: Exception) {
        experienceControlLoading = false
        LogUtil.warn("ExperienceViewModel", "handle event failed: ${exception.message.orEmpty()}")
    }
}

/**
 * A reply whose request id differs from the outstanding one is ignored. A reply without an id is
 * always accepted, even when no request is outstanding. On ok the shop games are replaced
 * wholesale. On failure the list is kept, a non-blank reason becomes the shop error, the retry
 * flag stays set and planetMarkerCatalogConnection is reset.
 */
internal fun PlanetViewModel.handleShopList(message: DecodedWebSocketEvent) {
    if (message.requestId != null && message.requestId != experienceShopListRequest) {
        return
    }
    experienceShopListRequest = null
    val response = message.decodeEvent<GameShopListResponse>().payload
    val items = response.items.orEmpty()
    experienceCatalogLoading = false
    experienceRetryShopList = !response.ok
    if (!response.ok) planetMarkerCatalogConnection = null
    if (response.ok) {
        experienceShopError = null
        experienceShopGames.clear()
        experienceShopGames.addAll(items)
    } else {
        experienceShopError = response.reason.takeIf { it.isNotBlank() }
    }
    LogUtil.info("ExperienceShopList", "First screen parsed: ok=${response.ok}, reason=${response.reason}, gameCount=${items.size}, gameIds=${items.joinToString(transform = GameCatalogDetail::gameId)}")
}

/**
 * An ok reply replaces the purchases, marks them loaded and bumps experiencePurchaseRevision, the
 * value handed to experienceMapDetail.onResponse with shop details. A failure shows its reason
 * only when no purchases are held, so a list already shown is not hidden behind an error.
 */
internal fun PlanetViewModel.handlePurchaseList(message: DecodedWebSocketEvent) {
    if (message.requestId != null && message.requestId != experiencePurchaseListRequest) {
        return
    }
    experiencePurchaseListRequest = null
    val response = message.decodeEvent<GamePurchaseListResponse>().payload
    experiencePurchasesLoading = false
    experienceRetryPurchaseList = !response.ok
    if (response.ok) {
        experiencePurchasesLoaded = true
        experiencePurchaseRevision++
        experiencePurchasedGames.clear()
        experiencePurchasedGames.addAll(response.items.orEmpty())
    } else if (experiencePurchasedGames.isEmpty()) {
        experienceShopError = response.reason.takeIf { it.isNotBlank() }
    }
    LogUtil.info("GamePurchaseList", "Parsed: ok=${response.ok}, reason=${response.reason}, purchaseCount=${response.items?.size ?: 0}")
}

/**
 * Consumes the single order reply owed after startExperiencePurchase; further replies find the
 * flag false and are dropped. The flag is cleared before the phase check, so a reply arriving
 * after a reset or failure is still absorbed without effect.
 */
internal fun PlanetViewModel.handleOrderCreate(message: DecodedWebSocketEvent) {
    if (!experienceOrderResponsePending) return
    experienceOrderResponsePending = false
    if (experiencePurchasePhase != ExperiencePurchasePhase.ORDERING) return
    val response = message.decodeEvent<GameOrderCreateResponse>().payload
    if (!response.ok) {
        // A purchase_ticket_exists refusal is taken as success. Other refusals fail with the
        // reason, or with the reasonCode when the reason is blank.
        if (response.reasonCode == "purchase_ticket_exists") {
            LogUtil.info("GamePurchaseCreate", "Purchase ticket already exists")
            succeedPurchase()
            return
        }
        failExperiencePurchase(
            reason = ExperiencePurchaseFailReason.SERVER,
            message =
            response.reason.ifBlank { response.reasonCode }
        )
        return
    }
    val order = response.order
    val pay = response.payParams
    // An ok reply must carry an order with a non-blank id and pay parameters, or the attempt fails
    // as a server error.
    if (order == null || order.orderId.isBlank() || pay == null) {
        failExperiencePurchase(
            reason = ExperiencePurchaseFailReason.SERVER,
            message =
            response.reason.takeIf { it.isNotBlank() }
        )
        return
    }
    // The order ids are stored before the launch command is sent, so isActiveLaunchCommand can
    // match the command. The command carries the current generation, so a command from an earlier
    // attempt is rejected.
    experiencePendingOrderId = order.orderId
    experiencePendingOutTradeNo = order.outTradeNo
    experiencePurchasePhase = ExperiencePurchasePhase.PAYING
    experienceLaunchChannel.trySend(
        ExperienceLaunchCommand(
            generation = experiencePurchaseGeneration, storeProvider = experiencePendingStoreProvider,
            payParams = pay, orderId = order.orderId, outTradeNo = order.outTradeNo
        )
    )
    cancelPollJob()
    // The loop test runs before each 4 s wait. Tests at about 0, 4, …, 120 s pass, giving 31
    // polls, the last at about 124 s. Leaving PAYING ends the job quietly, while a flow still
    // PAYING after the loop fails with TIMEOUT.
    experiencePollJob = viewModelScope.launch {
        val startedAt = System.currentTimeMillis()
        while (
            System.currentTimeMillis() - startedAt <= 120_000L
        ) {
            delay(4_000L)
            if (experiencePurchasePhase != ExperiencePurchasePhase.PAYING) return@launch
            pollOrder()
        }
        if (experiencePurchasePhase == ExperiencePurchasePhase.PAYING) {
            failExperiencePurchase(
                reason = ExperiencePurchaseFailReason.TIMEOUT,
                message =
                    null
            )
        }
    }
    LogUtil.info("GameLaunchStore", "receive provider=${experiencePendingStoreProvider}, orderId=${order.orderId}, amount=${order.amount}")
}

/**
 * The reply is decoded first and acted on only while PAYING. A failed query is logged and polling
 * continues.
 */
internal fun PlanetViewModel.handleOrderQuery(message: DecodedWebSocketEvent) {
    val response = message.decodeEvent<GameOrderQueryResponse>().payload
    if (experiencePurchasePhase != ExperiencePurchasePhase.PAYING) return
    if (!response.ok) {
        LogUtil.warn("GamePurchaseQuery", "Query failed: reason=${response.reason}, reasonCode=${response.reasonCode}")
        return
    }
    val order = response.order ?: return
    // A reply for another order is ignored only when both ids are non-blank; a blank id on either
    // side counts as a match.
    if (order.orderId.isNotBlank() && experiencePendingOrderId.isNotBlank() && order.orderId != experiencePendingOrderId) return
    // Statuses are compared in lowercase. A paid order succeeds only once its purchase is active
    // or in_progress; otherwise polling goes on. cancelled stops polling and moves to CANCELLED
    // with no reason, closed fails as ORDER_EXPIRED, and failed fails as a server error. Any other
    // status leaves the poll running.
    when (order.status.lowercase(Locale.ROOT)) {
        "paid" -> {
            val status = response.purchase?.purchaseStatus?.lowercase(Locale.ROOT)
            if (status == "active" || status == "in_progress") {
                succeedPurchase()
            }
        }

        "cancelled" -> {
            cancelPollJob()
            experiencePurchasePhase = ExperiencePurchasePhase.CANCELLED
            experiencePurchaseFailReason = null
            experiencePurchaseServerMessage = null
        }

        "closed" -> failExperiencePurchase(ExperiencePurchaseFailReason.ORDER_EXPIRED, null)
        "failed" -> failExperiencePurchase(
            reason = ExperiencePurchaseFailReason.SERVER,
            message =
            response.reason.takeIf { it.isNotBlank() }
        )
    }
}

/**
 * A paid push completes the purchase only when it matches the pending order (a blank id on either
 * side counts), its purchase is active or in_progress, and the flow is PAYING. Any other push,
 * including one arriving after the flow left PAYING, refreshes state and requests both lists.
 */
internal fun PlanetViewModel.handlePurchasePaid(message: DecodedWebSocketEvent) {
    val push = message.decodeEvent<GamePurchasePaidPush>().payload
    LogUtil.info("GamePurchasePaid", "Push received: orderId=${push.orderId}, purchaseId=${push.purchase.purchaseId}")
    val matchesOrder = experiencePendingOrderId.isBlank() ||
        push.orderId.isBlank() ||
        push.orderId == experiencePendingOrderId
    val activeStatus = push.purchase.purchaseStatus.lowercase(Locale.ROOT) in
        setOf("active", "in_progress")
    if (matchesOrder && activeStatus &&
        experiencePurchasePhase == ExperiencePurchasePhase.PAYING
    ) {
        succeedPurchase()
        return
    }
    refreshExperienceState()
    requestShopList()
    requestPurchaseList()
}

/**
 * A failed detail cancels a deferred resume. An ok detail must first be accepted by
 * experienceTeam.applyUpdate, whose second argument is true for the detail target or the deferred
 * resume. A refused detail is logged, and home notifications are requested when no snapshot exists
 * yet and the detail reports running.
 */
internal fun PlanetViewModel.handleSessionDetail(message: DecodedWebSocketEvent) {
    val response = message.decodeEvent<GameSessionDetailResponse>().payload
    if (!response.ok) {
        experienceResumeAfterDetail = null
        LogUtil.warn("ExperienceSessionDetail", "session detail unavailable: ${response.reason}")
        return
    }
    val detail = response.detail
    if (!experienceTeam
            .applyUpdate(
                detail.session, detail.session.sessionId ==
                    experienceDetailTargetSessionId ||
                    detail.session.sessionId == experienceResumeAfterDetail
            )
    ) {
        LogUtil.warn("ExperienceSessionDetail", "session detail conflict ignored: ${detail.session.sessionId}")
        if (!experienceTeam.hasSnapshot &&
            detail.status.isRunningStatus()
        ) {
            requestHomeNotifications()
        }
        return
    }
    // A deferred resume is replayed now that the detail has been accepted, so resumeSession takes
    // its normal path.
    if (experienceResumeAfterDetail == detail.session.sessionId) {
        experienceResumeAfterDetail = null
        resumeSession(detail.session.sessionId)
        return
    }
    // The detail's own status wins, falling back to the session's status. Running means running or
    // in_progress, ignoring case and surrounding spaces.
    val detailStatus = detail.status.ifBlank { detail.session.status }
    if (!detailStatus.isRunningStatus()) {
        val current = experienceSession
        // A terminal detail older than a running local copy is ignored. Update times are compared
        // as strings, so they must share one sortable format; for example, local running at T10:05
        // and a detail at T10:00 means the detail is ignored.
        if (current?.sessionId == detail.session.sessionId &&
            current.status.isRunningStatus() &&
            !current.updateTime.isNullOrBlank() &&
            !detail.session.updateTime.isNullOrBlank() &&
            detail.session.updateTime < current.updateTime
        ) {
            LogUtil.warn("ExperienceSessionDetail", "ignore stale terminal session detail: ${detail.session.sessionId}")
            return
        }
        LogUtil.warn("ExperienceSessionDetail", "session detail terminal: ${detail.session.sessionId}")
        // Otherwise the session is removed, counting as switched when its pauseReason says so. The
        // shop list is refreshed unless the session merely paused, while purchases and
        // notifications are refreshed in every case of this branch.
        removeExperienceSession(
            detail.session.sessionId,
            detail.session.pauseReason == "switched"
        )
        if (detailStatus.trim().lowercase(Locale.ROOT) != "paused") {
            requestShopList()
        }
        requestPurchaseList()
        requestHomeNotifications()
        return
    }
    // When the running state disagrees with whether the session is listed, home notifications are
    // requested so the list catches up.
    val listed = experienceActivities.any {
        it.sessionId == detail.session.sessionId
    }
    if (detail.session.sessionId.isNotBlank() &&
        detail.status.isRunningStatus() != listed
    ) {
        requestHomeNotifications()
    }
    // Only the detail target's detail is kept; any other detail was used above only for team and
    // list bookkeeping.
    if (detail.session.sessionId != experienceDetailTargetSessionId) {
        LogUtil.warn("ExperienceSessionDetail", "ignore mismatched session detail: ${detail.session.sessionId}, target=$experienceDetailTargetSessionId")
        return
    }
    // The held detail also replaces the selected session object when both are the same session.
    experienceSessionDetail = detail
    if (experienceSession?.sessionId == detail.session.sessionId) {
        experienceSession = detail.session
    }
    val currentChapter = detail.currentChapter
    LogUtil.info("ExperienceSessionDetail", "experience session detail: session=${detail.session.sessionId}, status=${detail.status}, chapter=${currentChapter?.chapterId.orEmpty()}, location=${currentChapter?.needRealtimeLocation}")
}

/**
 * Handles START, RESUME, PAUSE and FINISH replies. A successful non-START reply is ignored when a
 * snapshot exists and experienceTeam.isSameSession rejects its session.
 */
internal fun PlanetViewModel.handleSessionResponse(
    message: DecodedWebSocketEvent,
    action: SessionAction
) {
    val response = message.decodeEvent<GameSessionResponse>().payload
    if (response.ok && experienceTeam.hasSnapshot && action != SessionAction.START &&
        !experienceTeam.isSameSession(response.session)
    ) {
        return
    }
    val pendingStartGame =
        experiencePendingStartGameId.takeIf { action == SessionAction.START }
    // A START for a different game than the pending one is not handled here: notifications are
    // requested and the pending start stays.
    if (response.ok && pendingStartGame != null && response.session.gameId != pendingStartGame) {
        requestHomeNotifications()
        return
    }
    // A reply owns the control state when it matches the recorded (session, action) target, or
    // when it is a START while a start is pending. Any failure of the same action matches, but a
    // success must name the same session. For example, target (s1, FINISH) and an ok FINISH for s2
    // leave s1 loading.
    val retainedTargetSessionId = experienceControlTarget?.first
    val ownsCurrentControl = experienceControlTarget?.let {
            (
                targetSessionId,
                currentAction
                ) ->
            currentAction == action && (
                !response.ok ||
                    targetSessionId ==
                    response.session.sessionId
                )
        } ==
        true ||
        action == SessionAction.START && experiencePendingStartGameId != null
    if (ownsCurrentControl) {
        experienceControlLoading = false
        experiencePauseRequested = false
        experienceControlTarget = null
    }
    // Any START reply that gets this far clears the pending start, whether it is ok or not.
    if (action == SessionAction.START) experiencePendingStartGameId = null
    if (response.ok) {
        val responseSession = response.session
        // A successful reply updates the snapshot only for a session it already holds; no new
        // session is added here.
        if (experienceTeam.sessions.containsKey(
                responseSession.sessionId
            )
        ) {
            experienceTeam.applyUpdate(responseSession, true)
        }
        LogUtil.info("ExperienceSessionResponse", "experience $action response: session=${responseSession.sessionId}, status=${responseSession.status}")
        when (action) {
            SessionAction.START, SessionAction.RESUME -> {
                // A started session, or a resumed one that is the detail target, becomes the
                // target. If its activity is listed it is selected and announced; otherwise it
                // waits in pendingHomeSessionId until applyActivities shows it.
                if ((
                        pendingStartGame != null || action ==
                            SessionAction.RESUME &&
                            experienceDetailTargetSessionId == responseSession.sessionId
                        ) &&
                    responseSession.sessionId.isNotBlank()
                ) {
                    experienceDetailTargetSessionId = responseSession.sessionId
                    val activity = experienceActivities.firstOrNull {
                        it.sessionId == responseSession.sessionId
                    }
                    if (activity != null) {
                        selectActivity(activity)
                        experienceSessionStartedChannel.trySend(responseSession.sessionId)
                    } else {
                        pendingHomeSessionId = responseSession.sessionId
                    }
                }
            }

            // Paused and finished sessions leave the local view. Only a finish refreshes the shop,
            // and both refresh the purchases.
            SessionAction.PAUSE, SessionAction.FINISH -> {
                removeExperienceSession(
                    sessionId = responseSession.sessionId,
                    switched = responseSession.pauseReason ==
                        "switched"
                )
                if (action == SessionAction.FINISH) requestShopList()
                requestPurchaseList()
            }
        }
        requestHomeNotifications()
    } else {
        // Failures are surfaced only to the owner of the control: an error sound, a recovery
        // attempt on the retained target, and the reason or reasonCode as the error message. The
        // target was read before it was cleared above.
        if (ownsCurrentControl) {
            SemanticInterfaceSounds.play(
                EltaTecApplication.context,
                InterfaceSoundCue.Error
            )
            retainedTargetSessionId?.let {
                maybeRecoverTeamVersion(it, response.reason.ifBlank { response.reasonCode })
            }
            experienceErrorMessage = response.reason.ifBlank { response.reasonCode }
            LogUtil.warn("ExperienceSessionResponse", "experience $action response failed: reason=${response.reason}, reasonCode=${response.reasonCode}")
        }
    }
}

/**
 * Fails an outstanding list request with a message, but only while requestId is still the current
 * id for that list. Returns true when the error was consumed and false for another type or a stale
 * id. The shop branch resets planetMarkerCatalogConnection and sets the error; the purchase branch
 * sets the error only when no purchases are held.
 */
internal fun PlanetViewModel.consumeRequestError(
    expectedType: String,
    requestId: String,
    message: String
): Boolean {
    when (expectedType) {
        "game_shop_list" -> if (requestId == experienceShopListRequest) {
            experienceShopListRequest = null
            experienceCatalogLoading = false
            planetMarkerCatalogConnection = null
            experienceRetryShopList = true
            experienceShopError = message
            return true
        }

        "game_purchase_list" -> if (requestId == experiencePurchaseListRequest) {
            experiencePurchaseListRequest = null
            experiencePurchasesLoading = false
            experienceRetryPurchaseList = true
            if (experiencePurchasedGames.isEmpty()) experienceShopError = message
            return true
        }
    }
    return false
}

/**
 * A retry request, or a flow already ORDERING or PAYING, is ignored. While an earlier order reply
 * is still owed, the attempt fails at once with the order-pending message, naming this game. A
 * game with no id or no store product id fails with no message.
 */
internal fun PlanetViewModel.startExperiencePurchase(
    game: GameCatalogDetail,
    storeProvider: String,
    retryCurrentPurchase: Boolean
) {
    if (retryCurrentPurchase) return
    if (experiencePurchasePhase == ExperiencePurchasePhase.ORDERING ||
        experiencePurchasePhase == ExperiencePurchasePhase.PAYING
    ) return
    if (experienceOrderResponsePending) {
        experiencePurchasingGameId = game.gameId
        failExperiencePurchase(
            reason = ExperiencePurchaseFailReason.SERVER,
            message = EltaTecApplication.context.getString(R.string.purchase_order_pending)
        )
        return
    }
    val gameId = game.gameId
    val storeProductId = game.storeProductId
    if (gameId.isBlank() || storeProductId.isBlank()) {
        failExperiencePurchase(reason = ExperiencePurchaseFailReason.SERVER, message = null)
        return
    }
    // Each attempt starts with a new generation and cleared order fields.
    // experienceOrderResponsePending is set before the send and cleared again if the send fails.
    bumpPurchaseGeneration()
    cancelPollJob()
    experiencePurchasingGameId = gameId
    experiencePendingGameId = gameId
    experiencePendingStoreProvider = storeProvider
    experiencePendingOrderId = ""
    experiencePendingOutTradeNo = ""
    experiencePurchaseFailReason = null
    experiencePurchaseServerMessage = null
    experiencePurchasePhase = ExperiencePurchasePhase.ORDERING
    experienceOrderResponsePending = true
    if (!experienceService.submitExperience(gameId, storeProductId, storeProvider, experienceEnvironment)) {
        experienceOrderResponsePending = false
        failExperiencePurchase(
            reason = ExperiencePurchaseFailReason.SERVER,
            message = EltaTecApplication.context.getString(R.string.purchase_order_send_failed)
        )
        return
    }
    // The order reply must come within 32 s while the same game is still ORDERING, or the attempt
    // fails with TIMEOUT. This job shares experiencePollJob, so cancelPollJob in handleOrderCreate
    // replaces it with the payment poll.
    experiencePollJob = viewModelScope.launch {
        delay(32_000L)
        if (experiencePurchasePhase == ExperiencePurchasePhase.ORDERING &&
            experiencePendingGameId == gameId
        ) {
            failExperiencePurchase(reason = ExperiencePurchaseFailReason.TIMEOUT, message = null)
        }
    }
}

/**
 * Increments the value isActiveLaunchCommand compares with. Together with the drain, a command
 * from an earlier attempt can neither be received later nor pass that check.
 */
internal fun PlanetViewModel.bumpPurchaseGeneration() {
    experiencePurchaseGeneration++
    // Drop launch commands still queued for an earlier purchase.
    while (experienceLaunchChannel.tryReceive().isSuccess) {
    }
}

/**
 * A launch command is acted on only while PAYING, and only when its generation and both order ids
 * equal the current ones.
 */
internal fun PlanetViewModel.isActiveLaunchCommand(command: ExperienceLaunchCommand): Boolean {
    return command.generation == experiencePurchaseGeneration &&
        experiencePurchasePhase == ExperiencePurchasePhase.PAYING &&
        command.orderId == experiencePendingOrderId &&
        command.outTradeNo == experiencePendingOutTradeNo
}

/**
 * A shared game loses its shared flag, ticket owner and purchase state. An unshared game is
 * returned as the same instance.
 */
internal fun GameCatalogDetail.asCommunityGame(): GameCatalogDetail {
    return if (!shared) {
        this
    } else {
        copy(
            shared = false, ticketOwnerUserCode = "", purchased = false,
            purchaseStatus = ""
        )
    }
}

/**
 * Stops any poll or timeout job and moves to FAILED with the reason and an optional message. The
 * pending order fields are left for resetExperiencePurchase.
 */
internal fun PlanetViewModel.failExperiencePurchase(
    reason: ExperiencePurchaseFailReason = ExperiencePurchaseFailReason.SERVER,
    message: String? = null
) {
    cancelPollJob()
    experiencePurchasePhase = ExperiencePurchasePhase.FAILED
    experiencePurchaseFailReason = reason
    experiencePurchaseServerMessage = message
}

/**
 * Moves to SUCCESS and stops polling. The open game detail is reopened when it shows the purchased
 * game, and both lists are requested. The phase stays SUCCESS until handlePurchaseSuccess resets
 * it.
 */
private fun PlanetViewModel.succeedPurchase() {
    cancelPollJob()
    experiencePurchasePhase = ExperiencePurchasePhase.SUCCESS
    refreshExperienceState()
    experiencePurchaseFailReason = null
    experiencePurchaseServerMessage = null
    experiencePurchasingGameId?.let { gameId ->
        if (experienceMapDetail.gameId == gameId) {
            openPlanetGameDetail(gameId)
        }
    }
    requestShopList()
    requestPurchaseList()
}

/** The payment was cancelled: the order is no longer awaited. */
internal fun PlanetViewModel.clearExperiencePendingPayment() {
    // The phase is not changed here. With both ids blank, pollOrder sends nothing.
    cancelPollJob()
    experiencePendingOrderId = ""
    experiencePendingOutTradeNo = ""
    experienceOrderResponsePending = false
}

/**
 * Same effect as clearExperiencePendingPayment; the purchase phase is not changed.
 */
internal fun PlanetViewModel.cancelExperiencePurchase() = clearExperiencePendingPayment()

/** The payment app returned: the order is asked for at once, without waiting for the next poll. */
internal fun PlanetViewModel.confirmExperiencePayment() = pollOrder()

/**
 * Cancels and forgets the single job that serves both the order timeout and the payment poll.
 */
private fun PlanetViewModel.cancelPollJob() {
    experiencePollJob?.cancel()
    experiencePollJob = null
}

/**
 * Sends an empty HomeNotificationsRequest over the web socket. Used after session changes and when
 * a realtime_activity_list event arrives.
 */
private fun PlanetViewModel.requestHomeNotifications() {
    EltaTecApplication.webSocketClient.send(
        HomeNotificationsRequest(),
        "home_notifications",
        false
    )
}

/**
 * Keyed on the web socket's connectionId. On the first call after a new connection, the old
 * request ids and loading flags are dropped, so late replies carrying old ids are ignored. On the
 * same connection nothing happens.
 */
internal fun PlanetViewModel.ensureConnection() {
    val connectionId = EltaTecApplication.webSocketClient.connectionId
    if (experienceListConnection == connectionId) return
    experienceListConnection = connectionId
    experienceShopListRequest = null
    experiencePurchaseListRequest = null
    experienceCatalogLoading = false
    experiencePurchasesLoading = false
    planetMarkerCatalogConnection = null
}

/**
 * Queries the order by whichever of order id and out trade number is known, passing null for a
 * blank one. With neither known, nothing is sent.
 */
private fun PlanetViewModel.pollOrder() {
    if (experiencePendingOrderId.isBlank() && experiencePendingOutTradeNo.isBlank()) return
    experienceService.logExperience(
        experiencePendingOrderId.takeIf { it.isNotBlank() },
        experiencePendingOutTradeNo.takeIf { it.isNotBlank() }
    )
}

/**
 * Only a team_version_mismatch failure on the selected session or on the detail target triggers
 * recovery: clearExperience for it and a notifications request.
 */
private fun PlanetViewModel.maybeRecoverTeamVersion(sessionId: String, reason: String) {
    if ((
            sessionId != experienceSession?.sessionId && sessionId !=
                experienceDetailTargetSessionId
            ) || reason != "team_version_mismatch"
    ) {
        return
    }
    experienceService.clearExperience(sessionId)
    requestHomeNotifications()
}

private fun String.isRunningStatus(): Boolean {
    // Ignores case and surrounding whitespace; running and in_progress both count, and paused does
    // not.
    return this.trim().lowercase(Locale.ROOT) in setOf("running", "in_progress")
}

/** A running experience opened from the home notifications: the planet follows its session. */
internal fun PlanetViewModel.showExperience(sessionId: String) = openPlanetMap(sessionId)

/** The retained detail of [sessionId] is dropped, so the session is fetched again. */
internal fun clearExperienceSession(planet: PlanetViewModel, sessionId: String) {
    // Only a held detail of this session is dropped; a detail of another session is kept.
    if (planet.experienceSessionDetail?.session?.sessionId == sessionId) planet.experienceSessionDetail = null
    planet.experienceService.clearExperience(sessionId)
}

/** The purchases (the entitlements the dock links to) are asked for again. */
fun PlanetViewModel.refreshDockLinkedEntitlementsFromServer() = requestPurchaseList()

/**
 * Same check as canControlSession, exposed publicly.
 */
fun PlanetViewModel.canControlExperience(sessionId: String): Boolean = canControlSession(sessionId)

/** Leaving a session from its detail menu ends it. */
fun PlanetViewModel.handleExperienceAction(sessionId: String) = finishSession(sessionId)

/** A paid purchase was seen by the user: the purchase flow goes back to idle. */
fun PlanetViewModel.handlePurchaseSuccess() {
    // Only a SUCCESS flow is reset, so an acknowledgement never clears a failure or a payment in
    // progress.
    if (experiencePurchasePhase == ExperiencePurchasePhase.SUCCESS) resetExperiencePurchase()
}

/** A new start begins without the previous detail's error. */
fun PlanetViewModel.prepareExperience() = resetExperience()

/** Starts the game selected in the shop. */
fun PlanetViewModel.startExperience() {
    // Does nothing when no game is selected; a blank id is then dropped by startExperience.
    experienceSelectedGame?.gameId?.let { startExperience(it) }
}

/** A new connection: request ids and loading flags of the old one no longer hold. */
internal fun loadExperienceState(planet: PlanetViewModel) = planet.ensureConnection()

/** The detail of the session the planet follows is asked for again. */
internal fun refreshExperienceSession(planet: PlanetViewModel) {
    // With no detail target, nothing is called.
    planet.experienceDetailTargetSessionId?.let(planet.experienceService::clearExperience)
}

/** A game session opened from its detail page is the one the planet follows. */
internal fun openGameSession(planet: PlanetViewModel, sessionId: String) = planet.focusExperienceSession(sessionId)

/** The session may be left while the planet can still control it. */
internal fun isSessionOpenable(planet: PlanetViewModel, sessionId: String): Boolean = planet.canControlSession(sessionId)

/** A chapter's "finish" trigger ends the session [sessionId]. */
internal fun finishExperience(planet: PlanetViewModel, sessionId: String) = planet.finishSession(sessionId)

/** After a purchase the shop and the purchases are asked for again. */
internal fun refreshExperiences(planet: PlanetViewModel) = planet.refreshExperienceState()

/** The planet's actions of a session are offered while the planet can control it. */
fun PlanetViewModel.canUsePlanetActions(sessionId: String): Boolean = canControlSession(sessionId)

/** The experience [gameId] named by a link or a marker opens its detail. */
internal fun openExperienceByCode(planet: PlanetViewModel, gameId: String) = planet.openPlanetGameDetail(gameId)

/** The game's view ([mode], "2d" or "3d") is picked, and the experience mode follows the state again. */
internal fun updateExperienceMode(planet: PlanetViewModel, mode: String) {
    // The perspective is stored first so that updateExperienceMode sees the new value.
    planet.experienceGamePerspective = mode
    planet.updateExperienceMode()
}

/** The session [sessionId] picked on the planet is focused; null drops the detail target. */
internal fun handleExperienceValue(planet: PlanetViewModel, sessionId: String?) {
    // A null id only clears the detail target; the selection and the held detail are left as they
    // are.
    if (sessionId != null) planet.focusExperienceSession(sessionId) else planet.experienceDetailTargetSessionId = null
}
