/*
 * Runs the setup for a newly opened socket, but only while the connection it was built for is
 * still the client's current one. It first resets connection-scoped state on the main, chat and
 * planet view models. It then sends app_init at most once while appInitSent stays true, or
 * requests a UI state sync instead. Next it re-issues route playback, chapter, experience, shop,
 * purchase, map and event requests and queries upload session statuses. Finally it tells the
 * content service and chat coordinator to reconnect. Stale fields such as map sequences are
 * cleared before the requests that follow them are sent.
 */
package com.dalbenex.eltatec.ui.component.main

import androidx.lifecycle.viewModelScope
import com.dalbenex.eltatec.EltaTecApplication
import com.dalbenex.eltatec.R
import com.dalbenex.eltatec.data.model.websocket.Event
import com.dalbenex.eltatec.data.model.websocket.InitializeQueryRequest
import com.dalbenex.eltatec.data.model.websocket.RecordUserAdditionalInfoRequest
import com.dalbenex.eltatec.data.model.websocket.StoreContextRequest
import com.eltatec.ui.component.main.screen.ContentRenderMeasurements
import kotlinx.coroutines.CoroutineScope

internal class ConnectedSessionSetup(
    private val expectedConnectionId: Long,
    private val handler: WebSocketHandler
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        // A setup scheduled for an earlier connection returns here without touching any state.
        if (expectedConnectionId != EltaTecApplication.webSocketClient.connectionId) return

        // 세션 스냅샷은 socket 식별자와 함께 유지한다.
        val homeNotifications = handler.mainViewModel.homeNotifications
        val connectionId = EltaTecApplication.webSocketClient.connectionId
        // Stream id and revision are dropped only when the id actually changes; a repeated setup
        // on the same connection keeps them.
        if (homeNotifications.connectionId != connectionId) {
            homeNotifications.connectionId = connectionId
            homeNotifications.streamId = null
            homeNotifications.revision = null
        }
        handler.mainViewModel.resetHomeNotificationState()
        handler.chatViewModel.updateConnectionId(expectedConnectionId)
        handler.mainViewModel.networkConnected = true

        // Cleared on every connection so the composer is not left generating or stopping from the
        // previous socket.
        handler.mainViewModel.composer.generating = false
        handler.mainViewModel.composer.stopRequested = false
        with(handler.mainViewModel.eventShare) {
            // Any phase other than none, READY or UNAVAILABLE is put back into waiting; those
            // three are left as they are.
            if (state.value?.phase !in listOf(
                    null,
                    EventSharePhase.READY,
                    EventSharePhase.UNAVAILABLE
                )
            ) {
                setWaiting()
            }
        }

        // The status text is overwritten only while an upload is tracked; otherwise the current
        // text is kept.
        if (handler.mainViewModel.contentUpload.isTracking()) {
            handler.mainViewModel.uploadStatusText =
                handler.activity.getString(R.string.upload_status_uploading)
        }

        // app_init 은 연결당 한 번만 보내고, 보내지 못했으면 UI 상태 동기화를 요청한다.
        val appInitSent = if (handler.mainViewModel.appInitSent) {
            // When app_init was already sent, this branch yields false, which routes to
            // requestUiStateSync below instead of sending app_init again.
            false
        } else {
            // A session id is created only when blank, so an existing one survives reconnects.
            if (handler.mainViewModel.clientSessionId.isBlank()) {
                handler.mainViewModel.createClientSessionId()
            }
            val webSocketClient = EltaTecApplication.webSocketClient
            val uiState = handler.mainViewModel.buildUiStateUpdateRequest()
            val event = Event(
                "app_init",
                InitializeQueryRequest(
                    ContentRenderMeasurements.measurementKey,
                    dpi = EltaTecApplication.deviceDpi.toFloat(),
                    recordUserAdditionalInfo = RecordUserAdditionalInfoRequest("Android: 1434 1231"),
                    uiStateUpdate = uiState,
                    gamePurchaseList = StoreContextRequest("android", "wechat", "production")
                )
            )
            // The send result becomes appInitSent, so a failed send leaves the flag false:
            // app_init is retried on the next connection, and this one falls back to
            // requestUiStateSync.
            val sent = webSocketClient.sendPayload(event.payload, event.type, true)
            handler.mainViewModel.appInitSent = sent
            sent
        }
        if (!appInitSent) {
            handler.mainViewModel.requestUiStateSync()
        }
        handler.mainViewModel.nearbySearchConnectionId = expectedConnectionId

        // Playback resumes only for the owning account and only when a resume is pending while
        // still LOADING. Received chunks are cleared so the rebuilt request starts from an empty
        // buffer.
        if (handler.planetViewModel.routePlayback.owner == handler.planetViewModel.currentAccount()) {
            val routePlayback = handler.planetViewModel.routePlayback
            val request = if (routePlayback.resumePending &&
                routePlayback.phase == RoutePlaybackState.Phase.LOADING
            ) {
                routePlayback.receivedChunks.clear()
                routePlayback.buildRequest("")
            } else {
                null
            }
            if (request != null) {
                handler.planetViewModel.sendRoutePlayback(request)
            }
        }
        // Chapter state is reset before the displayed event code, if any, has its detail requested
        // again.
        handler.planetViewModel.resetChapterState(false)
        handler.planetViewModel.chapterActivities.displayedEventCode
            ?.let { handler.planetViewModel.requestChapterDetail(it) }

        // 새 연결에서는 이전 지도 시퀀스 기준을 버린다.
        val planetViewModel = handler.planetViewModel
        planetViewModel.lastPlanetMapSeq = null
        planetViewModel.pendingPlanetMapResyncSeq = null
        planetViewModel.planetLocation.reset()
        planetViewModel.planetBottom.pendingAction = null
        planetViewModel.planetBottom.expectFreshFrame(planetViewModel.viewModelScope) {
            planetViewModel.updateExperienceMode()
        }
        // Blank session ids and ids starting with ag are not resumed.
        planetViewModel.experienceSessionDetail?.session?.sessionId?.let { sessionId ->
            sessionId.takeIf { !it.isBlank() && !it.startsWith("ag") }
                ?.let { planetViewModel.resumeSession(it) }
        }

        loadExperienceState(handler.planetViewModel)
        // Each list is re-requested only when a retry was flagged and no load of it is already
        // running, which avoids duplicate requests.
        if (handler.planetViewModel.experienceRetryShopList &&
            !handler.planetViewModel.experienceCatalogLoading
        ) {
            handler.planetViewModel.requestShopList()
        }
        if (handler.planetViewModel.experienceRetryPurchaseList &&
            !handler.planetViewModel.experiencePurchasesLoading
        ) {
            handler.planetViewModel.requestPurchaseList()
        }
        refreshExperienceSession(handler.planetViewModel)
        handler.planetViewModel.syncPlanetMap()
        handler.planetViewModel.requestUpcomingEvents()

        val contentUpload = handler.mainViewModel.contentUpload
        // Copied first, so the loop works on a snapshot even if the set changes while statuses are
        // requested.
        val uploadSessionIds = contentUpload.sessionIds.toList()
        val uploadService = contentUpload.uploadService
        for (sessionId in uploadSessionIds) {
            uploadService.requestStatus(sessionId)
        }
        // The active session and each blocking session are queried through the smart upload
        // service. Polling starts only when at least one of them exists.
        handler.mainViewModel.activeContentUploadSessionId
            ?.let { handler.mainViewModel.smartUploadService.requestStatus(it) }
        val blockingSessionIds = handler.mainViewModel.blockingContentUploadSessionIds
        val smartUploadService = handler.mainViewModel.smartUploadService
        for (sessionId in blockingSessionIds) {
            smartUploadService.requestStatus(sessionId)
        }
        if (handler.mainViewModel.activeContentUploadSessionId != null ||
            handler.mainViewModel.blockingContentUploadSessionIds.isNotEmpty()
        ) {
            startSmartUploadPolling(handler.mainViewModel)
        }
        handler.mainViewModel.unifiedContentService.onReconnected()
        handler.mainViewModel.unifiedContentService.pendingSeen.flush()
        handler.planetViewModel.pendingRefresh.cancel()
        handler.chatCoordinator.reconnectConversation()
    }
}
