/*
 * Drives the loading of a shared event or game by its code and publishes progress as an
 * EventShareState through a StateFlow. beginLoad opens a new revision in WAITING. fetch sends a
 * request with a fresh random id through the event or game requester and starts a 20-second timer
 * that switches to a refresh. onErrorType maps server error types to UNAVAILABLE, a refresh, or
 * RETRYABLE. A refresh calls onRefresh and falls back to RETRYABLE after 12 seconds. Every
 * transition first calls cancelRequest, so at most one request id and one timer job are live.
 */
package com.dalbenex.eltatec.ui.component.main

import kotlinx.coroutines.CoroutineScope
import java.util.UUID
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch

class EventShareLoader(
    private val scope: CoroutineScope,
    private val eventFetcher: WebSocketRequester,
    private val requestCanceller: MainSwitchLambda,
    private val gameFetcher: WebSocketRequester
) {
    /**
     * Null means no load has begun or the loader was reset.
     */
    internal val mutableState = MutableStateFlow<EventShareState?>(null)
    val state = mutableState.asStateFlow()
    /**
     * Id of the outstanding fetch; cancelRequest clears it, so any later error or timer carrying
     * the old id is ignored.
     */
    internal var requestId: String? = null
    private var job: Job? = null
    var pendingRevision: Long? = null
    var pendingCode: String? = null
    /**
     * Counts beginLoad calls, so each load gets a new revision: the third beginLoad yields
     * revision 3.
     */
    private var revision = 0L
    var onRefresh: () -> Unit = {}

    /**
     * Clears onRefresh too, and beginLoad calls this, so onRefresh must be assigned after
     * beginLoad.
     */
    fun reset() {
        cancelRequest()
        mutableState.value = null
        pendingRevision = null
        pendingCode = null
        onRefresh = {}
    }

    /**
     * Only LOADING and REFRESHING are cut back to WAITING; UNAVAILABLE and RETRYABLE stay.
     * Clearing pendingRevision makes onErrorType ignore every later error.
     */
    fun cancelPending() {
        val phase = mutableState.value?.phase
        if (phase == EventSharePhase.LOADING || phase == EventSharePhase.REFRESHING) {
            cancelRequest()
            mutableState.value = mutableState.value?.copy(phase = EventSharePhase.WAITING)
        }
        pendingRevision = null
    }

    fun beginLoad(code: String, kind: ShareLinkKind) {
        reset()
        mutableState.value = EventShareState(code, ++revision, EventSharePhase.WAITING, null, false, kind, null, 0L)
    }

    fun onErrorType(revision: Long, requestId: String?, type: String) {
        // Errors for an outdated request or revision are ignored
        if (requestId == null || requestId != this.requestId || revision != pendingRevision) return
        // Missing content is final, unknown types trigger a refresh, and any other type can be
        // retried.
        when (type) {
            "activity_acquisition_required", "event_not_found", "game_not_found", "store_product_not_found" -> {
                cancelRequest()
                mutableState.value = mutableState.value?.copy(phase = EventSharePhase.UNAVAILABLE)
            }
            "unknown_event", "unknown_event_type", "unknown_type", "unsupported_event" -> startRefresh()
            else -> {
                cancelRequest()
                mutableState.value = mutableState.value?.copy(phase = EventSharePhase.RETRYABLE)
            }
        }
    }

    /**
     * The snapshot is taken before the phase changes. The timer restores it as RETRYABLE only if
     * the revision and the REFRESHING phase are both unchanged, so a new beginLoad or another
     * transition disarms the fallback.
     */
    private fun startRefresh() {
        val snapshot = mutableState.value ?: return
        cancelRequest()
        mutableState.value = snapshot.copy(phase = EventSharePhase.REFRESHING)
        onRefresh()
        job = scope.launch {
            delay(12_000)
            if (mutableState.value?.revision == snapshot.revision &&
                mutableState.value?.phase == EventSharePhase.REFRESHING
            ) {
                mutableState.value = snapshot.copy(phase = EventSharePhase.RETRYABLE)
            }
        }
    }

    fun setWaiting() {
        val snapshot = mutableState.value ?: return
        cancelRequest()
        mutableState.value = snapshot.copy(phase = EventSharePhase.WAITING)
    }

    /**
     * Does nothing before beginLoad. The requester is chosen by kind: EVENT uses eventFetcher, and
     * any other kind uses gameFetcher.
     */
    fun fetch() {
        val snapshot = mutableState.value ?: return
        cancelRequest()
        val newRequestId = UUID.randomUUID().toString()
        requestId = newRequestId
        mutableState.value = snapshot.copy(phase = EventSharePhase.LOADING)
        val fetch = if (snapshot.kind == ShareLinkKind.EVENT) eventFetcher else gameFetcher
        // A false return means the request was not sent, so the state goes straight to RETRYABLE
        // with no timer.
        if (!fetch(snapshot.code, newRequestId)) {
            cancelRequest()
            mutableState.value = snapshot.copy(phase = EventSharePhase.RETRYABLE)
            return
        }
        job = scope.launch {
            delay(20_000)
            // Still the same request after 20 seconds means no answer arrived, so a refresh
            // starts.
            if (requestId == newRequestId) startRefresh()
        }
    }

    /**
     * Passes the outstanding id to requestCanceller before forgetting it.
     */
    internal fun cancelRequest() {
        job?.cancel()
        job = null
        requestId?.let(requestCanceller)
        requestId = null
    }
}
