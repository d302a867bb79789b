package com.dalbenex.eltatec.ui.component.main

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import com.dalbenex.eltatec.data.model.websocket.GamePlaybackDetail
import com.dalbenex.eltatec.data.model.websocket.GamePlaybackRequest
import com.dalbenex.eltatec.data.model.websocket.GamePlaybackResponse
import java.time.Instant
import java.util.UUID

/**
 * The recorded route of one game session, fetched with game_playback page by page (see
 * PlanetViewModel_RoutePlayback). It belongs to the owner (user code, session generation) that
 * asked for it; answers to any other request are ignored.
 */
class RoutePlaybackState {
    enum class Phase { IDLE, LOADING, LOADED, FAILED }

    data class Request(val id: String, val payload: GamePlaybackRequest)

    var owner: Pair<String, Long>? by mutableStateOf(null)
        private set
    var sessionId: String? by mutableStateOf(null)
        private set
    var phase by mutableStateOf(Phase.IDLE)
        private set
    var detail: GamePlaybackDetail? by mutableStateOf(null)
        private set
    var failure: String? by mutableStateOf(null)
        private set
    var request: Request? = null

    /** A load is under way; after a reconnect it starts again from the first page. */
    var resumePending = false
        private set
    val receivedChunks = mutableListOf<GamePlaybackDetail>()

    /** Starts loading [sessionId] for [owner] and gives the first request to send. */
    fun start(owner: Pair<String, Long>, sessionId: String): Request {
        reset()
        this.owner = owner
        this.sessionId = sessionId
        phase = Phase.LOADING
        resumePending = true
        return buildRequest("")
    }

    fun buildRequest(cursor: String): Request =
        Request(UUID.randomUUID().toString(), GamePlaybackRequest(sessionId.orEmpty(), cursor = cursor))
            .also { request = it }

    /**
     * Takes one page. Returns the request for the next page, or null when the route is complete
     * or the answer failed.
     */
    fun applyResponse(response: GamePlaybackResponse, requestId: String?): Request? {
        val pending = request ?: return null
        if (requestId != pending.id) return null
        val page = response.detail
        if (!response.ok || page == null) {
            fail(pending.id, response.reason.ifBlank { "request_failed" })
            return null
        }
        receivedChunks += page
        if (!page.complete && page.nextCursor.isNotBlank()) return buildRequest(page.nextCursor)
        // The pages are joined in time order; a point sent twice is kept once.
        val points = receivedChunks.flatMap { it.points }
            .distinctBy { it.locationId }
            .map { it to (it.getInstant() ?: Instant.EPOCH) }
            .sortedWith(RoutePlaybackStateReceiveThenBy(RoutePlaybackStateReceiveCompareBy()))
            .map { it.first }
        detail = page.copy(points = points, players = receivedChunks.flatMap { it.players }.distinct())
        receivedChunks.clear()
        request = null
        resumePending = false
        phase = Phase.LOADED
        return null
    }

    /** False when [requestId] is not the request in flight. */
    fun fail(requestId: String, reason: String): Boolean {
        if (request?.id != requestId) return false
        request = null
        resumePending = false
        receivedChunks.clear()
        failure = reason
        phase = Phase.FAILED
        return true
    }

    /** The server refused the request. */
    fun reject(requestId: String, errorType: String) = fail(requestId, errorType.ifBlank { "request_failed" })

    /** The page that showed [sessionId] for [owner] is gone. */
    fun release(owner: Pair<String, Long>, sessionId: String) {
        if (this.owner == owner && this.sessionId == sessionId) reset()
    }

    fun reset() {
        owner = null
        sessionId = null
        phase = Phase.IDLE
        detail = null
        failure = null
        request = null
        resumePending = false
        receivedChunks.clear()
    }
}
