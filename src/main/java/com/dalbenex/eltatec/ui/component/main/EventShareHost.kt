/*
 * Carries a pending event or experience share link from arrival to navigation, using the share
 * state held in main.eventShare. The first effect reruns when the share, the user, the session, or
 * the locally known events, chapter details or catalog entry change. It marks the link READY from
 * local data, cancels pending work when there is no connection, or calls fetch. The second effect
 * takes a READY link, resets the loader and navigates to experience detail, event detail or
 * activity chapters, then calls onOpen. Until then a dialog shows text for the current phase, and
 * convertToWgs84 converts server event coordinates first.
 */
package com.dalbenex.eltatec.ui.component.main

import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.res.stringResource

import com.dalbenex.eltatec.EltaTecApplication
import com.dalbenex.eltatec.R
import com.dalbenex.eltatec.data.model.websocket.EventParticipantResponse
import com.dalbenex.eltatec.data.model.websocket.EventResponse
import com.dalbenex.eltatec.data.model.websocket.GameShopDetailResponse
import com.dalbenex.eltatec.ui.component.main.navigation.NavigationDestination
import com.eltatec.ui.component.main.screen.resolveCatalogDetail
import com.dalbenex.eltatec.utils.gcj02ToWgs84

@Composable
fun EventShareHost(main: MainViewModel, planet: PlanetViewModel, onOpen: () -> Unit) {
    val share by main.eventShare.state.collectAsState()
    val user by main.userState.collectAsState()
    // toList makes fresh lists, but effect keys compare by equals, so the effect restarts only
    // when the list contents change.
    val events = planet.events.toList() + planet.upcomingEvents.toList()
    val details = planet.chapterActivities.details.keys.toSet()
    // This is computed only for EXPERIENCE links, so the effect restarts when the catalog entry
    // for the shared code appears.
    val catalog = share?.takeIf { it.kind == ShareLinkKind.EXPERIENCE }?.code?.let { code ->
        planet.resolveCatalogDetail(code, null).game
    }

    // Resolve the pending share link from local data, or request it once a connection is available.
    LaunchedEffect(
        share,
        user.userCode,
        main.isSessionActive(),
        events,
        details,
        catalog,
    ) {
        // Reads the live state value rather than the captured share, so the effect works on
        // whatever the state holds when it runs.
        val current = main.eventShare.state.value ?: return@LaunchedEffect
        val code = current.code ?: return@LaunchedEffect
        val loader = main.eventShare
        val user = main.userState.value.userCode
        val socket = EltaTecApplication.webSocketClient
        // This is the connection id only while the session is active and the socket reports
        // connected. Null means no request can be sent.
        val revision = socket.connectionId.takeIf { main.isSessionActive() && socket.connectStatus }
        if (current.kind == ShareLinkKind.EXPERIENCE) {
            val detail = planet.resolveCatalogDetail(code, null).game
            val purchaseRevision = planet.experiencePurchaseRevision
            val refresh = planet::refreshExperienceState
            val latest = loader.mutableState.value
            if (latest != null && latest.kind == ShareLinkKind.EXPERIENCE && user.isNotBlank()) {
                val account = loader.pendingCode
                // pendingCode holds the user who first claimed this share. If a different
                // non-blank user is now signed in, the share is dropped instead of resolved.
                if (account != null && account != user) {
                    loader.reset()
                } else {
                    loader.pendingCode = user
                    loader.onRefresh = refresh
                    // UNAVAILABLE and READY are final for this effect, so nothing more is done in
                    // those phases.
                    if (latest.phase !in listOf(EventSharePhase.UNAVAILABLE, EventSharePhase.READY)) {
                        // A local catalog entry with the shared gameId needs no server call. Any
                        // request is cancelled and the state becomes READY with that game and the
                        // current purchase revision.
                        if (detail?.gameId == latest.code) {
                            loader.cancelRequest()
                            loader.mutableState.value = latest.copy(
                                phase = EventSharePhase.READY,
                                game = detail,
                                purchaseRevision = purchaseRevision,
                            )
                        } else if (revision == null) {
                            loader.cancelPending()
                        } else {
                            // A fetch happens only in the WAITING phase or after the connection id
                            // changes. For example, a reconnect with a new id re-sends the
                            // request, while a recomposition on the same connection in a loading
                            // phase does not.
                            val sameRevision = loader.pendingRevision == revision
                            loader.pendingRevision = revision
                            if (latest.phase == EventSharePhase.WAITING || !sameRevision) {
                                loader.mutableState.value = latest.copy(purchaseRevision = purchaseRevision)
                                loader.fetch()
                            }
                        }
                    }
                }
            }
        } else {
            val local = planet.events.firstOrNull { it.eventCode == code }
                ?: planet.upcomingEvents.firstOrNull { it.eventCode == code }
            val detail = planet.chapterActivities.details.containsKey(code)
            val refresh = planet::refreshMapContent
            val latest = loader.mutableState.value
            if (latest != null && latest.kind == ShareLinkKind.EVENT && user.isNotBlank()) {
                val account = loader.pendingCode
                if (account != null && account != user) {
                    loader.reset()
                } else {
                    loader.pendingCode = user
                    loader.onRefresh = refresh
                    if (latest.phase != EventSharePhase.UNAVAILABLE && latest.phase != EventSharePhase.READY) {
                        // The event counts as resolved if it is in the current or upcoming events,
                        // or if chapter details exist for the code. In the chapter-only case local
                        // is null, so the READY state has no event.
                        if (local?.eventCode == latest.code || detail) {
                            loader.cancelRequest()
                            loader.mutableState.value = latest.copy(
                                phase = EventSharePhase.READY,
                                event = local,
                            )
                        } else if (revision == null) {
                            loader.cancelPending()
                        } else {
                            val sameRevision = loader.pendingRevision == revision
                            loader.pendingRevision = revision
                            if (latest.phase == EventSharePhase.WAITING || !sameRevision) {
                                loader.fetch()
                            }
                        }
                    }
                }
            }
        }
    }

    val current = share ?: return
    // Keyed on the share value, so each new READY value is handled in its own run.
    LaunchedEffect(current) {
        if (current.phase != EventSharePhase.READY) return@LaunchedEffect
        val loader = main.eventShare
        val revision = current.revision
        val user = main.userState.value.userCode
        val latest = loader.mutableState.value
        // Skips any share that is no longer the loader's latest one. It also skips one with a
        // different revision, one not READY, and one whose claiming user differs from the
        // signed-in user.
        if (latest == null || latest.revision != revision || latest.phase != EventSharePhase.READY ||
            user.isBlank() || loader.pendingCode != user
        ) return@LaunchedEffect
        // The loader is reset before navigating, so everything after this line uses the captured
        // current value rather than loader state.
        loader.reset()
        val event = current.event
        if (current.kind == ShareLinkKind.EXPERIENCE) {
            // An EXPERIENCE share without a game returns here after the reset, so there is no
            // navigation and no onOpen call.
            val game = current.game ?: return@LaunchedEffect
            // Registers a detail request and answers it at once with a successful response built
            // from the shared game. The response is matched by the returned requestId and carries
            // the share's purchase revision.
            val requestId = planet.experienceMapDetail.requestDetail(game.gameId)
            planet.experienceMapDetail.onResponse(
                GameShopDetailResponse(
                    ok = true,
                    requestId = requestId,
                    gameId = game.gameId,
                    game = game,
                ),
                current.purchaseRevision,
            )
            main.navigate(NavigationDestination.ExperienceDetail(game.gameId, false))
        } else if (event != null &&
            (!event.isChapterActivity() || !planet.chapterActivities.details.containsKey(current.code))
        ) {
            // Only server-sourced events are converted. Events taken from local lists are used as
            // they are.
            val response = if (current.fromServer) event.convertToWgs84() else event
            main.joinEvent(EventParticipantResponse(), null)
            planet.activityCache.evict(current.code)
            planet.openEvent(current.code)
            main.selectEvent(response)
            main.navigate(NavigationDestination.EventDetail)
        } else {
            main.navigate(NavigationDestination.ActivityChapters(current.code))
        }
        onOpen()
    }
    // A READY share shows no dialog because the effect above handles it.
    if (current.phase == EventSharePhase.READY) return

    // Phases not listed here fall back to the generic loading text.
    val dialogText = if (current.kind == ShareLinkKind.EXPERIENCE) {
        when (current.phase) {
            EventSharePhase.UNAVAILABLE -> R.string.experience_share_unavailable
            EventSharePhase.RETRYABLE -> R.string.experience_share_failed
            EventSharePhase.REFRESHING -> R.string.experience_share_refreshing
            EventSharePhase.WAITING -> R.string.experience_share_waiting
            else -> R.string.experience_share_loading
        }
    } else {
        when (current.phase) {
            EventSharePhase.UNAVAILABLE -> R.string.event_share_unavailable
            EventSharePhase.RETRYABLE -> R.string.event_share_failed
            EventSharePhase.REFRESHING -> R.string.event_share_refreshing
            EventSharePhase.WAITING -> R.string.event_share_waiting
            else -> R.string.event_share_loading
        }
    }
    // Dismissing the dialog and pressing Cancel both reset the loader. Retry appears only in the
    // RETRYABLE phase.
    AlertDialog(
        onDismissRequest = main.eventShare::reset,
        confirmButton = {
            if (current.phase == EventSharePhase.RETRYABLE) {
                TextButton(onClick = main.eventShare::setWaiting) { Text(stringResource(R.string.retry)) }
            }
        },
        dismissButton = {
            TextButton(onClick = main.eventShare::reset) { Text(stringResource(R.string.cancel)) }
        },
        title = {
            Text(
                stringResource(
                    if (current.kind == ShareLinkKind.EXPERIENCE) {
                        R.string.experience_share_title
                    } else {
                        R.string.event_share_title
                    }
                )
            )
        },
        text = { Text(stringResource(dialogText)) },
    )
}

/**
 * Returns the event unchanged if the trimmed coordSystem already contains "WGS84" (the check is
 * case-sensitive), or if either main coordinate fails to parse. The center point is converted only
 * when both of its fields parse. Otherwise the center fields become empty strings while
 * coordSystem is still set to "WGS84". For example, a blank eventCenterLatitude yields "" for both
 * center fields.
 */
fun EventResponse.convertToWgs84(): EventResponse {
    if (coordSystem.trim().contains("WGS84")) return this
    val point = longitude.toDoubleOrNull()?.let { lng ->
        latitude.toDoubleOrNull()?.let { lat -> gcj02ToWgs84(lng, lat) }
    } ?: return this
    val center = eventCenterLongitude.toDoubleOrNull()?.let { lng ->
        eventCenterLatitude.toDoubleOrNull()?.let { lat -> gcj02ToWgs84(lng, lat) }
    }
    return copy(
        latitude = point.latitude.toString(),
        longitude = point.longitude.toString(),
        coordSystem = "WGS84",
        eventCenterLatitude = center?.latitude?.toString().orEmpty(),
        eventCenterLongitude = center?.longitude?.toString().orEmpty(),
    )
}
