/*
 * Keeps this user's online-mode binding with a peer in step with the server and exposes it as a
 * StateFlow of UI state. start() subscribes once to three sources: socket messages, socket connect
 * and disconnect callbacks, and location updates. Socket messages are routed by type to handlers
 * for incoming binding requests, full binding-state snapshots and peer locations, and each handler
 * replaces the state with an updated copy. A bound snapshot acquires location tracking and may
 * force a send of the user's own H3 cell; a lost binding releases tracking. Own cells go over the
 * socket when connected and in the foreground, otherwise through the repository, and pendingCell
 * and lastSentCell suppress duplicate sends.
 */
package com.dalbenex.eltatec.data.websocket.service

import androidx.compose.runtime.internal.StabilityInferred

import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import com.dalbenex.eltatec.EltaTecApplication
import com.dalbenex.eltatec.data.model.websocket.Event
import com.dalbenex.eltatec.data.model.websocket.FcMessage
import com.dalbenex.eltatec.data.model.websocket.OnlineModeBindingStatePayload
import com.dalbenex.eltatec.data.model.websocket.OnlineModeIncomingRequest
import com.dalbenex.eltatec.data.model.websocket.OnlineModeLocationReceivePayload
import com.dalbenex.eltatec.data.model.websocket.OnlineModeLocationSendPayload
import com.dalbenex.eltatec.data.model.websocket.OnlineModeOutgoingRequest
import com.dalbenex.eltatec.data.model.websocket.OnlineModePeerLocationSnapshot
import com.dalbenex.eltatec.data.model.websocket.OnlineModeUiState
import com.dalbenex.eltatec.data.repository.MainRepository
import com.dalbenex.eltatec.location.AppLocationManager
import com.dalbenex.eltatec.location.LocationConsumer
import com.dalbenex.eltatec.location.LocationTrackingMode
import com.dalbenex.eltatec.ui.component.theme.InterfaceSoundCue
import com.dalbenex.eltatec.ui.component.theme.SemanticInterfaceSounds
import com.dalbenex.eltatec.utils.H3Location
import com.dalbenex.eltatec.utils.LocationCoordinator
import com.dalbenex.eltatec.utils.LocationSnapshot
import com.dalbenex.eltatec.utils.LogUtil
import com.dalbenex.eltatec.utils.SocketStopReason
import com.dalbenex.eltatec.utils.WebSocketClient

import java.time.Instant
import java.time.LocalDateTime
import java.time.OffsetDateTime
import java.time.ZoneOffset
import java.time.format.DateTimeFormatter

import javax.inject.Inject
import javax.inject.Singleton

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

@Singleton
class OnlineModeManager @Inject constructor(
    private val locationManager: AppLocationManager,
    private val mainRepository: MainRepository,
) {
    private val gson = Gson()
    /**
     * SupervisorJob keeps one failed coroutine from cancelling the others. Main.immediate runs
     * work without a redispatch when already on the main thread.
     */
    private val scope = CoroutineScope(Dispatchers.Main.immediate + SupervisorJob())
    /**
     * Requests whose ids are in this set are dropped. This class only reads and clears it, and a
     * linked set keeps insertion order.
     */
    internal val handledRequestIds = linkedSetOf<String>()

    /**
     * Every update writes a whole new copy, so collectors of state always see a complete snapshot.
     */
    internal val mutableState = MutableStateFlow(OnlineModeUiState())
    val state: StateFlow<OnlineModeUiState> = mutableState.asStateFlow()

    /**
     * Never reset in this class, so listeners and collectors are registered at most once.
     */
    private var started = false
    private var expiryJob: Job? = null
    /**
     * Parsed updateTime of the latest binding-state snapshot. Request messages created at or
     * before it are treated as stale. It is null before the first snapshot or when updateTime does
     * not parse.
     */
    private var lastExpiryMillis: Long? = null
    /**
     * Last H3 cell confirmed sent for the current binding. It lets unforced sends skip an
     * unchanged cell.
     */
    private var lastSentCell: String? = null
    /**
     * Cell currently being sent through the repository. It blocks re-sending that cell, even when
     * forced, until the call finishes.
     */
    private var pendingCell: String? = null
    private var bestLocation: LocationSnapshot? = null
    /**
     * Set on every connect or disconnect, so the next bound snapshot forces a location send even
     * when the binding is unchanged.
     */
    private var resyncPending = false

    /**
     * Passed as a lambda to observeSocketMessages and compared for each event, so events stamped
     * with another generation are ignored. Only this class can change it.
     */
    @Volatile
    var sessionGeneration = 0L
        private set

    /**
     * Orders by parsed createTime, then by requestId. compareBy ranks a null (unparseable) time
     * before any parsed time.
     */
    private val incomingRequestOrder = compareBy<OnlineModeIncomingRequest>(
        { it.createTime.parseEpochMillis() },
        { it.requestId },
    )

    private val outgoingRequestOrder = compareBy<OnlineModeOutgoingRequest>(
        { it.createTime.parseEpochMillis() },
        { it.requestId },
    )

    /**
     * Each callback captures the connection id when it fires. The launched update is dropped if a
     * newer connection has started before the coroutine runs.
     */
    private val socketListener = object : WebSocketClient.SocketListener {
        override fun onConnected() {
            val connectionId = EltaTecApplication.webSocketClient.connectionId
            scope.launch {
                if (connectionId != EltaTecApplication.webSocketClient.connectionId) return@launch
                mutableState.value = mutableState.value.copy(isConnected = true)
                resyncPending = true
            }
        }

        override fun onDisconnected() {
            val connectionId = EltaTecApplication.webSocketClient.connectionId
            scope.launch {
                if (connectionId != EltaTecApplication.webSocketClient.connectionId) return@launch
                mutableState.value = mutableState.value.copy(isConnected = false)
                resyncPending = true
            }
        }

        // Messages arrive through the observeSocketMessages flow instead, so this callback ignores
        // them.
        override fun onMessage(message: ReceivedWebSocketMessage) = Unit

        override fun onStopped(reason: SocketStopReason) = Unit
    }

    /**
     * Later calls return at once.
     */
    fun start() {
        if (started) return
        started = true

        // Seeds isConnected from the current status before the listener is added, so the flag is
        // set before any callback arrives.
        val initialConnected = EltaTecApplication.webSocketClient.connectStatus
        mutableState.value = mutableState.value.copy(isConnected = initialConnected)

        scope.launch {
            observeSocketMessages(EltaTecApplication.webSocketClient) { sessionGeneration }
                .collect { eventVersion ->
                    val version = eventVersion
                    // Ignore messages from an older connection or session
                    if (version.connectionId != EltaTecApplication.webSocketClient.connectionId) return@collect
                    if (version.sessionGeneration != sessionGeneration) return@collect

                    // Only ContentEvent.Other events are handled; all others are skipped.
                    val event = version.event as? ContentEvent.Other ?: return@collect
                    val message = event.message
                    try {
                        when (message.type) {
                            "new_message" -> {
                                val parsedEvent = Event(
                                    message.type,
                                    message.decodePayload<FcMessage>(object : TypeToken<FcMessage>() {}.type),
                                    message.requestId,
                                )
                                val fcMessage = parsedEvent.payload
                                // Messages of any other type are ignored.
                                if (fcMessage.type == 9) {
                                    handleIncomingRequest(fcMessage)
                                }
                            }

                            "online_mode_binding_state" -> {
                                val parsedEvent = Event(
                                    message.type,
                                    message.decodePayload<OnlineModeBindingStatePayload>(
                                        object : TypeToken<OnlineModeBindingStatePayload>() {}.type,
                                    ),
                                    message.requestId,
                                )
                                handleBindingState(parsedEvent.payload)
                            }

                            "online_mode_location" -> {
                                val parsedEvent = Event(
                                    message.type,
                                    message.decodePayload<OnlineModeLocationReceivePayload>(
                                        object : TypeToken<OnlineModeLocationReceivePayload>() {}.type,
                                    ),
                                    message.requestId,
                                )
                                handlePeerLocation(parsedEvent.payload)
                            }
                        }
                    } catch (e: Exception) {
                        // A decode or handler failure is logged, and collection continues with the
                        // next message.
                        LogUtil.e(e.message)
                    }
                }
        }

        EltaTecApplication.webSocketClient.socketListeners.add(socketListener)

        scope.launch {
            locationManager.state.collect { locationState ->
                bestLocation = locationState.currentBestLocation?.takeIf { !it.isDefaultSource }
                sendLatestLocationIfPossible(force = false)
            }
        }
    }

    /**
     * A request is shown only if it parses, is valid, and has messageCode and referenceId equal to
     * its requestId. It must also be unhandled, unexpired and not stale. For example, with
     * lastExpiryMillis 1000, a new request created at 900 is dropped and one created at 1200 is
     * added. A request already on screen bypasses the stale check.
     */
    private fun handleIncomingRequest(fcMessage: FcMessage) {
        if (fcMessage.referenceType != "online_mode_binding_request") return
        val request = fcMessage.referencePayload?.let {
            runCatching { gson.fromJson(it, OnlineModeIncomingRequest::class.java) }.getOrNull()
        } ?: return
        if (!isValidRequest(request)) return
        if (fcMessage.messageCode != request.requestId || fcMessage.referenceId != request.requestId) return
        if (handledRequestIds.contains(request.requestId) || request.isExpired(System.currentTimeMillis())) return
        val requestCreateTime = request.createTime.parseEpochMillis()
        val alreadyVisible = mutableState.value.incomingRequests.any { it.requestId == request.requestId }
        // A new request created before the last full state update is stale
        if (
            !alreadyVisible &&
            lastExpiryMillis != null &&
            requestCreateTime != null &&
            requestCreateTime <= lastExpiryMillis!!
        ) {
            return
        }

        // Removing any copy with the same id before adding keeps each id at most once.
        val incomingRequests = mutableState.value.incomingRequests
            .filterNot { it.requestId == request.requestId }
            .plus(request)
            .sortedWith(incomingRequestOrder)
        mutableState.value = mutableState.value.copy(incomingRequests = incomingRequests)
        // The new request may now be the earliest to expire, so the timer is rebuilt.
        scheduleExpiryRemoval()
    }

    /**
     * Treats the payload as a full snapshot that replaces requests and binding. A binding counts
     * only when the status is "bound" and both ids are non-blank. sameBinding is also true when
     * the old and new bindings are both null.
     */
    private fun handleBindingState(payloadState: OnlineModeBindingStatePayload) {
        val oldBindingId = mutableState.value.binding?.bindingId
        val newBinding = payloadState.binding?.takeIf {
            payloadState.bindingStatus == "bound" &&
                !it.bindingId.isNullOrBlank() &&
                !it.peerUserCode.isBlank()
        }
        val sameBinding = oldBindingId == newBinding?.bindingId
        // Connect plays only when the binding id changes to a non-null one with reason "accepted".
        // Disconnect plays only when a binding is lost with one of the three listed reasons.
        val connectSound = newBinding?.takeIf {
            oldBindingId != it.bindingId && payloadState.changeReason == "accepted"
        }
        val disconnectSound = oldBindingId?.takeIf {
            newBinding == null &&
                oldBindingId != newBinding?.bindingId &&
                payloadState.changeReason in setOf("unbound", "replaced", "binding_repaired")
        }
        connectSound?.let {
            SemanticInterfaceSounds.play(EltaTecApplication.context, InterfaceSoundCue.Connect)
        }
        disconnectSound?.let {
            SemanticInterfaceSounds.play(EltaTecApplication.context, InterfaceSoundCue.Disconnect)
        }
        val now = System.currentTimeMillis()
        val incomingRequests = payloadState.incomingRequests
            .filter { isValidRequest(it) }
            .filter { it.requestId !in handledRequestIds }
            .filterNot { it.isExpired(now) }
            .sortedWith(incomingRequestOrder)
        // Snapshot requests are filtered against handledRequestIds before the set is cleared, so
        // those ids affect only this snapshot and earlier messages.
        lastExpiryMillis = payloadState.updateTime.parseEpochMillis()
        handledRequestIds.clear()
        mutableState.value = mutableState.value.copy(
            incomingRequests = incomingRequests,
            outgoingRequests = payloadState.outgoingRequests.sortedWith(outgoingRequestOrder),
            binding = newBinding,
            changeReason = payloadState.changeReason.ifBlank { null },
            latestPeerLocation = if (sameBinding) mutableState.value.latestPeerLocation else null,
        )
        scheduleExpiryRemoval()

        // A changed binding resets cell deduplication and releases tracking. If still bound,
        // tracking is acquired again below.
        if (!sameBinding) {
            pendingCell = null
            lastSentCell = null
            locationManager.release(LocationConsumer.OnlineMode)
        }

        if (newBinding == null) {
            resyncPending = false
            bestLocation = null
            locationManager.release(LocationConsumer.OnlineMode)
            return
        }

        locationManager.acquire(LocationConsumer.OnlineMode, LocationTrackingMode.Significant)
        // A force-send happens on a new binding, or on the first bound snapshot after a connect or
        // disconnect.
        if (!sameBinding || resyncPending) {
            resyncPending = false
            sendLatestLocationIfPossible(force = true)
        }
    }

    /**
     * A peer location is accepted only for the current binding, from its peer, as a resolution-15
     * cell, with a parseable sentTime strictly newer than the stored one. For example, with a
     * stored time of 5000, a payload at 5000 is dropped and one at 5001 replaces it. With nothing
     * stored, Long.MIN_VALUE lets any parsed time through.
     */
    private fun handlePeerLocation(payload: OnlineModeLocationReceivePayload) {
        val current = mutableState.value
        val binding = current.binding ?: return
        if (
            binding.bindingId != payload.bindingId ||
            binding.peerUserCode != payload.senderUserCode ||
            H3Location.getResolution(payload.h3Cell) != 15
        ) {
            return
        }
        val sentAtMillis = payload.sentTime.parseEpochMillis() ?: return
        if (sentAtMillis <= (current.latestPeerLocation?.sentAtMillis ?: Long.MIN_VALUE)) return
        mutableState.value = current.copy(
            latestPeerLocation = OnlineModePeerLocationSnapshot(
                payload = payload,
                sentAtMillis = sentAtMillis,
            ),
        )
    }

    /**
     * Cancels any earlier timer and sleeps until the earliest parseable expireTime. It then drops
     * expired requests and reschedules itself. For example, expiries at now+30s and now+90s wake
     * it after 30s, remove the first request and set a timer for the second. The loop stops once
     * no parseable expiry remains.
     */
    internal fun scheduleExpiryRemoval() {
        expiryJob?.cancel()
        val nextExpiryMillis = mutableState.value.incomingRequests
            .mapNotNull { it.expireTime.parseEpochMillis() }
            .minOrNull()
            ?: return
        expiryJob = scope.launch {
            val delayMillis = nextExpiryMillis - System.currentTimeMillis()
            // An expiry already in the past gives a negative delay, which is clamped to zero so
            // removal runs at once.
            delay(delayMillis.coerceAtLeast(0L))
            val now = System.currentTimeMillis()
            val filtered = mutableState.value.incomingRequests.filterNot { it.isExpired(now) }
            mutableState.value = mutableState.value.copy(incomingRequests = filtered)
            scheduleExpiryRemoval()
        }
    }

    /**
     * A send needs a binding and a location at most 600000 ms old with an accuracy value of at
     * most 3000. The location is converted to a resolution-15 cell.
     */
    private fun sendLatestLocationIfPossible(force: Boolean) {
        val binding = mutableState.value.binding ?: return
        val location = bestLocation
            ?.takeIf { LocationCoordinator.isFresh(it, 600_000L) && it.accuracy <= 3_000.0 }
            ?: return
        val h3Cell = H3Location.toCellAddress(location.latitude, location.longitude, 15) ?: return
        // A pending cell is skipped even when forced. An unforced send also skips the last sent
        // cell.
        if (h3Cell == pendingCell || (!force && h3Cell == lastSentCell)) return
        val payload = OnlineModeLocationSendPayload(
            bindingId = binding.bindingId,
            h3Cell = h3Cell,
        )
        // Prefer the socket while connected and in foreground, otherwise fall back to the repository
        if (
            mutableState.value.isConnected &&
            EltaTecApplication.webSocketClient.appForegroundState
        ) {
            val sent = EltaTecApplication.webSocketClient.sendEvent(
                payloadObj = payload,
                eventType = "online_mode_location",
                retry = true,
            )
            // On the socket path, lastSentCell moves only when sendEvent reports success;
            // pendingCell is not used.
            if (sent) lastSentCell = h3Cell
            return
        }
        // On the repository path, the cell is marked pending while the call runs.
        pendingCell = h3Cell
        scope.launch {
            val sent = runCatching {
                mainRepository.sendOnlineModeLocation(payload)
            }.getOrElse { e ->
                LogUtil.e(e.message)
                false
            }
            // Cleared only if no newer cell has taken the pending slot meanwhile.
            if (pendingCell == h3Cell) pendingCell = null
            // Recorded only if the binding is unchanged, so a cell sent for an old binding cannot
            // suppress sends for a new one.
            if (sent && mutableState.value.binding?.bindingId == binding.bindingId) {
                lastSentCell = h3Cell
            }
        }
    }

    private fun isValidRequest(request: OnlineModeIncomingRequest): Boolean =
        request.requestId.isNotBlank() &&
            request.requesterUserCode.isNotBlank() &&
            request.expireTime.isNotBlank()

    /**
     * An expireTime that does not parse counts as expired, so such requests never stay listed.
     */
    private fun OnlineModeIncomingRequest.isExpired(now: Long): Boolean =
        expireTime.parseEpochMillis()?.let { it <= now } ?: true

    companion object {
        /**
         * No zone appears in this pattern, so parseEpochMillis reads these times as UTC.
         */
        val LEGACY_SERVER_DATE_FORMAT: DateTimeFormatter =
            DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss")

        fun parseTimestamp(text: String): Long? = text.parseEpochMillis()

        /**
         * Returns null for blank text or when no format matches. It tries an ISO instant first,
         * then an ISO offset date-time, then the legacy pattern as UTC.
         */
        private fun String.parseEpochMillis(): Long? {
            val raw = trim()
            if (raw.isEmpty()) return null
            return runCatching { Instant.parse(raw).toEpochMilli() }.getOrNull()
                ?: runCatching { OffsetDateTime.parse(raw).toInstant().toEpochMilli() }.getOrNull()
                ?: runCatching {
                    LocalDateTime.parse(raw, LEGACY_SERVER_DATE_FORMAT)
                        .toInstant(ZoneOffset.UTC)
                        .toEpochMilli()
                }.getOrNull()
        }
    }
}
