/*
 * Runs route playback over the WebSocket. sendRoutePlayback sends a game_playback request and arms
 * a 32-second timeout. handleRoutePlaybackResponse accepts only a reply for the current account
 * and pending request id, decodes it and passes it to routePlayback.applyResponse, which can
 * return a follow-up request that is sent in turn. cancelRoutePlayback stops the timeout and
 * either resets the state or drops the pending request.
 */
package com.dalbenex.eltatec.ui.component.main

import androidx.lifecycle.viewModelScope
import com.google.gson.reflect.TypeToken
import com.dalbenex.eltatec.EltaTecApplication
import com.dalbenex.eltatec.data.model.websocket.Event
import com.dalbenex.eltatec.data.model.websocket.GamePlaybackResponse
import com.dalbenex.eltatec.data.model.websocket.logSummary
import com.dalbenex.eltatec.data.websocket.service.DecodedWebSocketEvent
import com.dalbenex.eltatec.utils.LogUtil
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

internal fun PlanetViewModel.cancelRoutePlayback(reset: Boolean) {
    routePlaybackTimeout?.cancel()
    routePlaybackTimeout = null
    val state = routePlayback
    if (reset) {
        state.reset()
        return
    }
    // Without reset, only the request is cleared, so a late reply fails the id check in
    // handleRoutePlaybackResponse.
    state.request = null
}

/** Handles a game_playback response that belongs to the pending route playback request. */
internal fun PlanetViewModel.handleRoutePlaybackResponse(message: DecodedWebSocketEvent) {
    if (routePlayback.owner != currentAccount()) return
    if (message.requestId != routePlayback.request?.id) return
    routePlaybackTimeout?.cancel()
    routePlaybackTimeout = null
    val response = try {
        Event<GamePlaybackResponse>(
            message.type,
            message.decodePayload<GamePlaybackResponse>(object : TypeToken<GamePlaybackResponse>() {}.type),
            message.requestId,
        ).payload
    } catch (e: Exception) {
        // A payload that fails to decode fails the pending request as "invalid_response".
        routePlayback.request?.id?.let { requestId -> routePlayback.fail(requestId, "invalid_response") }
        return
    }
    // A follow-up request means the playback is not complete yet, so it is sent and nothing is
    // logged.
    routePlayback.applyResponse(response, message.requestId)?.let { nextRequest ->
        sendRoutePlayback(nextRequest)
        return
    }
    val detail = routePlayback.detail
    if (routePlayback.phase == RoutePlaybackState.Phase.LOADED && detail != null) {
        LogUtil.d("PlanetMessage", detail.logSummary(currentAccount().first))
        return
    }
    if (!response.ok) {
        LogUtil.d("PlanetMessage", "[灵感回放] " + "failed, reason=" + response.reason)
    }
}

internal fun PlanetViewModel.sendRoutePlayback(request: RoutePlaybackState.Request) {
    routePlaybackTimeout?.cancel()
    routePlaybackTimeout = null
    // When disconnected this returns without a timeout or a recorded failure.
    if (!EltaTecApplication.webSocketClient.connectStatus) return
    val webSocket = EltaTecApplication.webSocketClient
    if (!webSocket.sendRequest("game_playback", false, request.id, request.payload)) {
        routePlayback.fail(request.id, "network_unavailable")
        return
    }
    // The connection id and account are captured so the timeout fails the request only if neither
    // changed during the 32 seconds.
    val connectionId = webSocket.connectionId
    val requestOwner = currentAccount()
    routePlaybackTimeout = viewModelScope.launch {
        delay(32_000L)
        if (connectionId == EltaTecApplication.webSocketClient.connectionId && requestOwner == currentAccount()) {
            routePlayback.fail(request.id, "timeout")
        }
    }
}
