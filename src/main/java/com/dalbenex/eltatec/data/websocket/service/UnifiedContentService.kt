/*
 * Sends content operations over the app's WebSocket client: single-entry get, edit and delete,
 * plus and seen reports, and content-list requests for the "square" and "planet" surfaces. Each
 * list request is registered in UnifiedContentStore and planetGameDiscovery before it is sent, and
 * that registration is undone if the send fails. Viewport list requests allow one request in
 * flight (pendingRequest) and at most one deferred follow-up (queuedRequest). applyContentList or
 * onReconnected sends the follow-up once the in-flight request is answered or lost. Sent plus
 * amounts are tracked by request id, so later plus amounts subtract what is still unconfirmed.
 */
package com.dalbenex.eltatec.data.websocket.service

import android.os.SystemClock
import com.dalbenex.eltatec.EltaTecApplication
import com.dalbenex.eltatec.data.model.websocket.ContentCodeRequest
import com.dalbenex.eltatec.data.model.websocket.ContentCursor
import com.dalbenex.eltatec.data.model.websocket.ContentEditRequest
import com.dalbenex.eltatec.data.model.websocket.ContentListKey
import com.dalbenex.eltatec.data.model.websocket.ContentListRequest
import com.dalbenex.eltatec.data.model.websocket.ContentListResponse
import com.dalbenex.eltatec.data.model.websocket.ContentPlusRequest
import com.dalbenex.eltatec.data.model.websocket.ContentSeenAddRequest
import com.dalbenex.eltatec.data.model.websocket.ContentViewport
import com.dalbenex.eltatec.data.model.websocket.ContentViewportPoints
import com.dalbenex.eltatec.utils.LogUtil
import java.util.UUID
import javax.inject.Inject
import javax.inject.Singleton

@Singleton
class UnifiedContentService @Inject constructor() {
    /**
     * A plus amount that has been sent but not yet cleared; addPlus sums these per content code to
     * cap new sends.
     */
    data class PendingPlus(
        val contentCode: String,
        val amount: Int,
    )

    companion object {
        /**
         * Zero; it is the starting value of the timers and counters, and the threshold at or below
         * which addPlus sends nothing.
         */
        internal const val INITIAL_VALUE = 0

        /**
         * Clamps a long into the non-negative Int range.
         */
        fun toCount(value: Long): Int = value.coerceIn(0L, Int.MAX_VALUE.toLong()).toInt()
    }

    @Volatile
    internal var sessionGeneration: Long = INITIAL_VALUE.toLong()
        private set
    /**
     * The sent viewport request awaiting its reply; it counts as in flight only while the store
     * still has its id pending, so each check pairs it with hasPendingRequestId.
     */
    internal var pendingRequest: ContentListRequest? = null
    /**
     * At most one deferred follow-up; a newer request replaces it rather than queuing behind it.
     */
    internal var queuedRequest: ContentListRequest? = null
    /**
     * Clock reading taken when the last send succeeded; expireStaleRequest measures the 15-second
     * timeout from it.
     */
    private var lastRequestTime = INITIAL_VALUE.toLong()
    private var pendingFromRefresh = false
    /**
     * Read by list key in requestContentList to fill knownResultToken.
     */
    internal val requestIdsByKey = mutableMapOf<ContentListKey, String>()
    val store = UnifiedContentStore()
    val planetGameDiscovery = PlanetGameDiscovery()
    /**
     * Replaceable time source; by default it uses monotonic elapsed realtime, so wall-clock
     * changes do not affect the timeout.
     */
    internal var clock: () -> Long = { SystemClock.elapsedRealtime() }
    private val seenReportQueue = SeenReportQueue { SystemClock.elapsedRealtime().toString() }
    /**
     * Insertion-ordered set, so codes handed back by a repairable failure are reported again in
     * order and without duplicates.
     */
    private val unsentSeenCodes = linkedSetOf<String>()
    /**
     * Keyed by the request id passed to sendRequest in addPlus.
     */
    private val pendingPlusByRequestId = mutableMapOf<String, PendingPlus>()
    /**
     * Requests the user info; failures are only logged.
     */
    fun fetchUserInfo() {
        // Exceptions from the client are caught, so callers never see a failure.
        try {
            EltaTecApplication.webSocketClient.getUserInfo()
        } catch (e: Exception) {
            LogUtil.e("Error fetching user info: ${e.message}")
        }
    }

    /**
     * Requests a single content entry.
     */
    fun getContent(contentCode: String): Boolean {
        // A blank code returns false without sending anything; editContent and deleteContent do
        // the same.
        val contentCodeReq = contentCode.takeIf { it.isNotBlank() } ?: return false
        val request = ContentCodeRequest(contentCodeReq)
        return EltaTecApplication.webSocketClient.sendEvent(request, "get_content", false)
    }

    /**
     * Updates the body of an existing content entry.
     */
    fun editContent(contentCode: String, newValue: String?): Boolean {
        val contentCodeReq = contentCode.takeIf { it.isNotBlank() } ?: return false
        // The new value travels in the resolutionRatio field, together with the device dpi.
        val request = ContentEditRequest(
            "existingContent",
            contentCode = contentCodeReq,
            resolutionRatio = newValue,
            dpi = EltaTecApplication.deviceDpi.toFloat(),
        )
        return EltaTecApplication.webSocketClient.sendEvent(request, "content_edit", false)
    }

    /**
     * Deletes a content entry.
     */
    fun deleteContent(contentCode: String): Boolean {
        val contentCodeReq = contentCode.takeIf { it.isNotBlank() } ?: return false
        val request = ContentCodeRequest(contentCodeReq)
        return EltaTecApplication.webSocketClient.sendEvent(request, "content_delete", false)
    }

    /**
     * Unified content-list request entrypoint for the square and planet surfaces.
     */
    fun requestContentList(
        surface: String,
        viewport: ContentViewport? = null,
        path: ContentViewportPoints? = null,
        forceRefresh: Boolean = false,
        channelCode: String? = null,
        startTime: String? = null,
        userCode: String? = null,
        relationState: String? = null,
        sign: Int = 0,
        status: Int = 0,
        servingSize: Int? = null,
        requestFriendApplyAll: Boolean? = null,
        h3Cell: String? = null,
        limit: Int = if (surface == "square") {
            // Square lists default to 64 items and planet lists to 20; either value is later
            // clamped into 1..100.
            64
        } else {
            20
        },
        cursor: ContentCursor? = null,
        appendMode: Boolean = cursor != null,
        windowCentered: Boolean = false,
    ): String? = synchronized(this) {
        // The surface is matched case-insensitively: "Square" becomes "square", and any other
        // surface fails require with IllegalArgumentException.
        val normalizedSurface = surface.lowercase()
        require(normalizedSurface == "square" || normalizedSurface == "planet")
        // A viewport is accepted only for a planet request whose viewport is valid and which has
        // no channel, no cursor and status 0.
        require(viewport == null || normalizedSurface == "planet" &&
            viewport.isValid && channelCode == null && cursor == null && status == 0)

        // A forced refresh clears the store's pending requests before the new request is
        // registered.
        if (forceRefresh) store.clearPendingRequests()
        val request = ContentListRequest(
            requestId = UUID.randomUUID().toString(), surface = normalizedSurface,
            viewport = viewport, viewportPoints = path.takeIf { viewport != null },
            knownResultToken = if (viewport != null && !forceRefresh) {
                // A known result token is looked up only for a viewport request that is not
                // forced; a null startTime is looked up as "".
                store.getResultToken(startTime.orEmpty(), windowCentered)
            } else {
                null
            },
            forceRefresh = forceRefresh.takeIf { viewport != null },
            channelCode = channelCode?.takeIf(String::isNotBlank),
            startTime = startTime?.takeIf(String::isNotBlank), userCode = userCode?.takeIf(String::isNotBlank),
            relationState = relationState?.takeIf(String::isNotBlank), sign = sign, status = status,
            servingSize = servingSize, includeRelations = requestFriendApplyAll,
            h3Cell = h3Cell?.takeIf(String::isNotBlank),
            count = limit.coerceIn(1, 100), cursor = cursor,
            dpi = EltaTecApplication.deviceDpi.toFloat().takeIf { normalizedSurface == "square" },
            windowCentered = windowCentered.takeIf { viewport != null },
        )
        // The token is then replaced by the value stored under the request's list key, which is
        // null when the key is absent.
        val preparedRequest = request.copy(
            knownResultToken = requestIdsByKey[request.toListKey()],
        )
        if (preparedRequest.isValidPlanetRequest) {
            planetGameDiscovery.updateViewport(viewport, channelCode)
        }

        // Requests without a viewport skip the single-in-flight logic: each one is registered and
        // sent directly and never becomes pendingRequest.
        if (viewport == null) {
            if (preparedRequest.isValidPlanetRequest) {
                resetPendingRequest()
                planetGameDiscovery.updateViewport(viewport, channelCode)
            }
            if (appendMode) {
                // An append for a key that already has a request pending is dropped and returns
                // null, so two pages are never requested at once.
                if (store.hasPendingRequest(preparedRequest.toListKey())) return null
            }
            store.registerRequest(
                request = preparedRequest,
                mode = if (appendMode) ContentPageMode.APPEND else ContentPageMode.REPLACE,
            )
            planetGameDiscovery.setPendingRequest(preparedRequest)
            // If the send fails, the registration is undone in both discovery and store and null
            // is returned.
            if (!EltaTecApplication.webSocketClient.sendEvent(
                    preparedRequest, "get_content_list", false,
                )
            ) {
                planetGameDiscovery.clearPendingRequest(preparedRequest.requestId)
                store.cancelRequest(preparedRequest.requestId)
                return null
            }
            return preparedRequest.requestId
        }
        // Viewport requests go through the in-flight and queue handling.
        return sendContentListRequest(preparedRequest)
    }

    /** Sends a plus for the content, capped by its remaining plus count minus pending ones and at most 4. */
    @Synchronized
    fun addPlus(amount: Int, contentCode: String): Boolean {
        // An unknown content code returns false.
        val content = store.getResolvedItem(contentCode) ?: return false
        val pending = pendingPlusByRequestId.values.filter { it.contentCode == contentCode }.sumOf { it.amount }
        // Example: amount 5, plusRemaining 6, pending 3 gives min(5, 3) = 3, which is within the
        // cap of 4, so 3 is sent; with plusRemaining 2 and pending 2 the result is 0 and nothing
        // is sent.
        val sendAmount = amount.coerceAtMost(content.plusRemaining - pending).coerceAtMost(4)
        if (sendAmount <= INITIAL_VALUE) {
            return false
        }
        val requestId = UUID.randomUUID().toString()
        // The entry stays until removePendingPlus, cancelPendingPlus or resetState removes it, or
        // until the send below fails.
        pendingPlusByRequestId[requestId] = PendingPlus(contentCode, sendAmount)
        val sent = EltaTecApplication.webSocketClient.sendRequest(
            eventType = "content_plus_add",
            retry = false,
            requestId = requestId,
            payloadObj = ContentPlusRequest(contentCode, sendAmount),
        )
        if (!sent) pendingPlusByRequestId.remove(requestId)
        return sent
    }
    /** Reports up to 64 distinct, non-blank content codes as seen. */
    fun markContentSeen(contentCodes: List<String>) {
        // Input order is kept: the first 64 distinct non-blank codes are reported, and codes
        // beyond that are not kept for later.
        val validCodes = contentCodes.filter { it.isNotBlank() }.distinct().take(64)
        validCodes.forEach {
            // Each code is enqueued whether or not the send below succeeds; the send's result is
            // not checked.
            seenReportQueue.enqueue(it)
        }
        if (validCodes.isNotEmpty()) {
            EltaTecApplication.webSocketClient.sendEvent(
                ContentSeenAddRequest(validCodes), "content_seen_add", false,
            )
        }
    }

    @Synchronized
    fun applyContentList(response: ContentListResponse): ContentListMessageResult {
        // The key may be null when the store cannot resolve one for the response.
        val listKey = store.resolveListKey(response)
        // A successful square response without square content is treated as failed, and
        // shouldRefreshInfo is false for it.
        if (listKey?.surface == "square" &&
            response.success && !response.hasSquareContent) {
            // The pending entry is cancelled only for a non-snapshot response.
            if (!response.fullSnapshot) response.requestId?.let(store::cancelRequest)
            return ContentListMessageResult(
                ContentListApplyResult.REJECTED_FAILED, listKey, false)
        }
        // This is read before applyResponse: it is true only when this response answers a pending
        // viewport request that was sent with forceRefresh.
        val shouldRefreshInfo = synchronized(store) {
            val pending = store.pendingRequests[response.requestId]
            pending?.key?.viewport != null && pending.forceRefresh
        }

        // This is the service's in-flight request, but only if this response answers it and the
        // store still lists it as pending.
        val completed = pendingRequest?.takeIf { response.requestId == it.requestId &&
            store.hasPendingRequestId(it.requestId)
        }
        // Example: the in-flight request used startTime "a" and the queued one uses "b"; the reply
        // is discarded because the queued request will replace it.
        val stale = completed != null && queuedRequest?.let { queued ->
            queued.startTime != completed.startTime ||
                queued.windowCentered != completed.windowCentered
        } == true
        val result = if (stale) {
            // completed is non-null here and its id equals response.requestId, so the id is not
            // null.
            val requestId = response.requestId!!
            store.cancelRequest(requestId)
            ContentListApplyResult.REJECTED_STALE_REQUEST
        } else {
            // The store lock makes applying the response and updating pending keys one step; the
            // finally block runs updatePendingKeys even if applyResponse throws.
            synchronized(store) {
                try {
                    store.applyResponse(response)
                } finally {
                    store.updatePendingKeys()
                }
            }
        }

        // Whether it was applied or discarded as stale, an answered in-flight request releases the
        // queued follow-up, which becomes pendingRequest if its send succeeds.
        if (completed != null) {
            pendingRequest = null
            val queued = queuedRequest
            queuedRequest = null
            queued?.let { sendRequest(it, false) }
        }
        // Stale rejections are expected, so only other rejections are logged; this depends on the
        // enum's "REJECTED" name prefix.
        if (result.name.startsWith("REJECTED") && !stale) {
            LogUtil.d(
                "ContentList response=${response.requestId} result=$result",
            )
        }
        return ContentListMessageResult(result, listKey, shouldRefreshInfo)
    }
    /** Drops the queued follow-up request and resets the planet game discovery. */
    @Synchronized
    fun resetPendingRequest() {
        // pendingRequest is left as it is; only the follow-up is dropped.
        queuedRequest = null
        planetGameDiscovery.clear(false)
    }

    /** The viewport request still in flight (outstanding in the store), or null. */
    internal fun latestViewportRequest(): ContentListRequest? =
        pendingRequest?.takeIf { store.hasPendingRequestId(it.requestId) }

    /** True once the in-flight viewport request has been answered (or none is outstanding). */
    internal val viewportReplyReceived: Boolean get() = latestViewportRequest() == null

    /** Cancels the in-flight request once it has gone 15 seconds without a response. */
    private fun expireStaleRequest(): ContentListRequest? = pendingRequest
        ?.takeIf { store.hasPendingRequestId(it.requestId) }
        ?.also { stale ->
            if (clock() - lastRequestTime < 15000L) return null
            // Example: a request sent at 10 000 ms is kept at a clock of 24 000 (14 000 < 15 000)
            // and expired at 25 000.
            LogUtil.d("Expiring ContentList request: ${stale.requestId}")
            planetGameDiscovery.clearPendingRequest(stale.requestId)
            store.cancelRequest(stale.requestId)
            // Clearing this lets sendContentListRequest send the new request at once instead of
            // queuing it.
            pendingRequest = null
        }

    /** Sends the request when none is in flight, otherwise keeps it as the single deferred follow-up. */
    private fun sendContentListRequest(request: ContentListRequest): String? {
        expireStaleRequest()
        // A pendingRequest whose id the store no longer holds counts as finished.
        val pending = pendingRequest?.takeIf { store.hasPendingRequestId(it.requestId) }
        if (pending == null) {
            pendingRequest = null
            // Any queued follow-up is discarded because the new request supersedes it.
            queuedRequest = null
            return sendRequest(request, fromRefresh = false)
        }
        // A forced refresh carries over: a forced queued request replaced by an unforced one stays
        // forced.
        val forceRefresh = request.forceRefresh == true || queuedRequest?.forceRefresh == true
        val updated = request.copy(forceRefresh = forceRefresh)
        // This compares whole list keys, including viewport and windowCentered, not only
        // startTime.
        val startTimeChanged = pending.toListKey() != updated.toListKey()
        // If the key is unchanged and nothing new is forced, nothing is queued, any previous
        // follow-up is cleared, and the caller gets the in-flight id.
        val shouldQueue = startTimeChanged ||
            (updated.forceRefresh == true && pending.forceRefresh != true)
        queuedRequest = if (shouldQueue) updated else null

        // A queued request keeps its id when it is sent later, because sendRequest copies it with
        // only knownResultToken changed.
        val requestIdToReturn = queuedRequest?.requestId ?: pending.requestId
        return requestIdToReturn
    }

    internal fun sendRequest(request: ContentListRequest, fromRefresh: Boolean): String? {
        // A forced refresh is sent without a known result token, so the server cannot answer with
        // nothing new.
        val resultToken = request.takeIf { it.forceRefresh != true }
            ?.let { store.getResultToken(it.startTime.orEmpty(), it.windowCentered == true) }
        val requestToSend = request.copy(knownResultToken = resultToken)

        // A request with a cursor appends a page; one without a cursor replaces the list.
        store.registerRequest(
            request = requestToSend,
            mode = if (requestToSend.cursor == null) {
                ContentPageMode.REPLACE
            } else {
                ContentPageMode.APPEND
            },
        )
        planetGameDiscovery.setPendingRequest(requestToSend)
        val sent = EltaTecApplication.webSocketClient.sendEvent(
            requestToSend,
            "get_content_list",
            false,
        )
        // pendingRequest and lastRequestTime change only after a successful send, so a failed send
        // leaves the previous state in place.
        return if (sent) {
            pendingRequest = requestToSend
            lastRequestTime = clock()
            pendingFromRefresh = fromRefresh
            requestToSend.requestId
        } else {
            planetGameDiscovery.clearPendingRequest(requestToSend.requestId)
            store.cancelRequest(requestToSend.requestId)
            null
        }
    }
    /** Removes pending plus entries by request id, or else all entries of the content code. */
    @Synchronized
    fun removePendingPlus(requestId: String?, contentCode: String?) {
        // The request id takes precedence over the content code; if both are null, nothing is
        // removed.
        when {
            requestId != null -> pendingPlusByRequestId.remove(requestId)
            contentCode != null -> pendingPlusByRequestId.entries.removeAll {
                it.value.contentCode == contentCode
            }
        }
    }
    /** Handles a seen-report response; a repairable one moves the batch's codes back to the unsent set. */
    @Suppress("UNCHECKED_CAST")
    fun onSeenAddResult(
        requestId: String?,
        status: String?,
        repairable: Boolean,
    ): Boolean = if (repairable) {
        (seenReportQueue.batchesByKey as MutableMap<String?, List<String>>).remove(requestId)
            ?.also { synchronized(this) { unsentSeenCodes.addAll(it) } } != null
    } else {
        seenReportQueue.removeBatch(
            batchKey = requestId,
            splitOnLegacyBatch = status == "content_unavailable",
        )
    }
    /** Returns the stable projection (square) id the store keeps for the content code. */
    fun projectionIdForContentCode(contentCode: String): Int = store.getOrAssignId(contentCode)

    /** Drops all pending plus requests and re-requests the affected contents. */
    @Synchronized
    fun cancelPendingPlus() {
        // Codes are made distinct, so each content entry is requested once.
        val affectedCodes = pendingPlusByRequestId.values.map { it.contentCode }.distinct()
        pendingPlusByRequestId.clear()
        affectedCodes.forEach { getContent(it) }
    }

    fun getListState(key: ContentListKey): UnifiedContentListState? =
        store.lists.value[key]

    /** The id of a list request still pending for [key], or null. */
    fun hasRequestInFlight(key: ContentListKey): String? = synchronized(store) {
        // If several requests match the key, the first in the map's iteration order is returned.
        store.pendingRequests.values.firstOrNull { it.key == key }?.requestId
    }

    /** Requests each content entry again. */
    fun requestItems(contentCodes: List<String>) {
        // Blank codes are skipped by getContent.
        contentCodes.forEach { getContent(it) }
    }

    /**
     * A new session: messages decoded for the previous one are dropped, and its in-flight list,
     * plus and seen bookkeeping is forgotten.
     */
    @Synchronized
    fun resetState() {
        // Store lists, lastRequestTime and the seen-report batches are not cleared here.
        sessionGeneration++
        pendingRequest = null
        queuedRequest = null
        pendingPlusByRequestId.clear()
        unsentSeenCodes.clear()
        planetGameDiscovery.clear(false)
    }

    /**
     * A new connection: the in-flight list request went with the old one, so it is dropped and the
     * queued follow-up, if any, is sent.
     */
    @Synchronized
    fun onReconnected() {
        // With no request in flight, nothing happens, and any queued follow-up stays queued.
        val lost = pendingRequest ?: return
        pendingRequest = null
        planetGameDiscovery.clearPendingRequest(lost.requestId)
        store.cancelRequest(lost.requestId)
        queuedRequest?.let {
            queuedRequest = null
            sendRequest(it, false)
        }
    }

    /** The seen codes a repairable failure handed back; [PendingSeen.flush] reports them again. */
    val pendingSeen = PendingSeen()

    /**
     * This is an inner class, so it can reach the service's unsent set and lock.
     */
    inner class PendingSeen {
        fun flush() {
            // The codes are copied and cleared under the service lock; markContentSeen then runs
            // outside that lock.
            val codes = synchronized(this@UnifiedContentService) {
                unsentSeenCodes.toList().also { unsentSeenCodes.clear() }
            }
            // The codes are split into chunks of 64 because markContentSeen sends only the first
            // 64 codes of each call.
            codes.chunked(64).forEach(::markContentSeen)
        }
    }
}
