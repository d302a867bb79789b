/*
 * Keeps one OkHttp WebSocket connection open for the app, passes each incoming text frame to the
 * registered listeners, and sends JSON events while recording each one in a bounded
 * pending-request table. OkHttp lifecycle callbacks run under this object's monitor and are
 * ignored unless they come from the current socket, so a socket that has been replaced cannot
 * change state. A connection counter is bumped on every connect, close, failure and disconnect,
 * and delayed jobs capture it and give up if it has moved. After a close or failure the client
 * reports a stop reason, refreshes a rejected token, or schedules a backoff reconnect. A return to
 * the foreground can force an immediate reconnect.
 */
package com.dalbenex.eltatec.utils

import androidx.compose.runtime.internal.StabilityInferred
import com.google.gson.Gson
import com.google.gson.JsonObject
import com.dalbenex.eltatec.BASE_URL_WEBSOCKET
import com.dalbenex.eltatec.data.model.websocket.ContentListRequest
import com.dalbenex.eltatec.data.model.websocket.Event
import com.dalbenex.eltatec.data.model.websocket.NearbyContactSearchRequest
import com.dalbenex.eltatec.data.model.websocket.NotifyIntimacyChangeRequest
import com.dalbenex.eltatec.data.model.websocket.PlanetGameViewRequest
import com.dalbenex.eltatec.data.model.websocket.SendMessageStruct
import com.dalbenex.eltatec.data.remote.AccessTokenResolution
import com.dalbenex.eltatec.data.websocket.service.ReceivedWebSocketMessage
import java.util.UUID
import java.util.concurrent.CancellationException
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicLong
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.launch
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener

@StabilityInferred(parameters = 0)
class WebSocketClient {
    /**
     * Only onMessage must be implemented. The other callbacks default to no-ops.
     */
    fun interface SocketListener {
        fun onConnected() = Unit
        /**
         * Called on OkHttp's reader thread for each text frame from the current socket, outside
         * the client's lock.
         */
        fun onMessage(message: ReceivedWebSocketMessage)
        fun onDisconnected() = Unit
        fun onStopped(reason: SocketStopReason) = Unit
    }

    /**
     * Rebuilt on every connect(), so each connection gets its own client with a 30-second ping.
     */
    private var okHttpClient: OkHttpClient? = null
    /**
     * The socket whose callbacks count; replaced by each connect() and compared by identity in
     * isCurrentSocket.
     */
    @Volatile var activeSocket: WebSocket? = null
        private set
    /**
     * Holds the refreshed token used for the latest reconnect after a 401. A second 401 with that
     * same token stops the client instead of refreshing again. It is cleared once a connection
     * opens.
     */
    private var lastAuthToken: String? = null
    /**
     * Consecutive reconnect attempts since the last successful open; drives the backoff exponent
     * and is reset by onOpen and reconnectNow.
     */
    @Volatile var reconnectAttempts = 0
    @Volatile private var reconnectJob: Job? = null
    /**
     * Set in onClosing when close code 4009 arrives, then reported once onClosed or onFailure runs
     * for that socket.
     */
    private var stopReason: SocketStopReason? = null
    @Volatile var isConnected = false
        private set
    /**
     * Connection generation; delayed jobs and incoming messages are tied to the value read when
     * they started.
     */
    private val connectionCounter = AtomicLong()
    /**
     * Sent as the bearer token on each connect and replaced when a 401 yields a refreshed token.
     */
    @Volatile var socketToken = ""
    /**
     * Receives the token the server rejected. The default returns no token and no temporary
     * outage, which stops the client with AUTHENTICATION_REJECTED.
     */
    var rejectedTokenHandler: suspend (String) -> AccessTokenResolution =
        { AccessTokenResolution(null, false) }
    val requests = WebSocketRequests()
    /**
     * Cleared by disconnect, stopWithReason and a 4009 close, and set again only by connect().
     * Callbacks, sends and reconnects all check it.
     */
    @Volatile var enabled = true
        private set
    /**
     * Suspended before each reconnect with the attempt number (0 from reconnectNow); if it throws,
     * that path falls back to another scheduled reconnect.
     */
    var reconnectPreHandle: suspend (Int) -> Unit = {}
    val socketListeners = CopyOnWriteArrayList<SocketListener>()
    @Volatile private var appInForeground = true
    /**
     * Time the app went to the background, or 0 while in the foreground.
     */
    @Volatile private var backgroundedAt = 0L
    var appForegroundStateListener: ((Boolean) -> Unit)? = null
    @Volatile var isConnecting = false
        private set
    // Given the number of requests still pending; true picks the short high-priority backoff.
    var highPriorityReconnectChecker: ((Int) -> Boolean)? = null
    /**
     * The socket that reconnectNow is replacing. While it is set, that socket's callbacks are
     * ignored and a second reconnectNow is refused.
     */
    @Volatile private var retiringSocket: WebSocket? = null
    val connectionId: Long get() = connectionCounter.get()

    companion object {
        // Created lazily on the first getInstance call under the class lock and never replaced
        // afterward.
        private lateinit var instance: WebSocketClient
        @Synchronized
        @JvmStatic
        fun getInstance(): WebSocketClient {
            synchronized(WebSocketClient::class) {
                if (!::instance.isInitialized) {
                    instance = WebSocketClient()
                }
            }
            return instance
        }
    }

    private val webSocketListener = object : WebSocketListener() {
        // A successful open clears the refreshed-token marker and the attempt count, so a later
        // 401 may refresh again and backoff restarts from the first step.
        override fun onOpen(webSocket: WebSocket, response: Response) {
            synchronized(this@WebSocketClient) {
                if (!enabled || !isCurrentSocket(webSocket)) return
                isConnecting = false
                isConnected = true
                lastAuthToken = null
                reconnectAttempts = 0
                socketListeners.forEach(SocketListener::onConnected)
                LogUtil.i("WebSocketClient", "连接成功")
            }
        }

        override fun onMessage(webSocket: WebSocket, text: String) {
            // The generation is read before the checks, so each message carries the connection id
            // current when it arrived.
            val sourceConnectionId = connectionId
            if (!enabled || !isCurrentSocket(webSocket)) return
            val message = ReceivedWebSocketMessage(sourceConnectionId, text)
            socketListeners.forEach { it.onMessage(message) }
        }

        // Code 4009 is treated as the session being replaced. Recording the reason and disabling
        // here stops any pending reconnect before onClosed runs. The close is then echoed back.
        // 1005 (no status received) may not be sent in a close frame, so it is answered with 1000.
        override fun onClosing(webSocket: WebSocket, code: Int, reason: String) {
            synchronized(this@WebSocketClient) {
                if (!isCurrentSocket(webSocket)) return
                if (code == 4009 && enabled) {
                    stopReason = SocketStopReason.SESSION_REPLACED
                    enabled = false
                    reconnectJob?.cancel()
                }
                webSocket.close(
                    if (code == 1005) 1000 else code,
                    reason
                )
            }
        }

        // Branch order matters. After a 4009 close, onClosing has already cleared enabled, so only
        // the stored-reason branch runs. The second branch covers a 4009 that reached here without
        // onClosing.
        override fun onClosed(webSocket: WebSocket, code: Int, reason: String) {
            synchronized(this@WebSocketClient) {
                super.onClosed(webSocket, code, reason)
                if (!isCurrentSocket(webSocket)) return
                isConnecting = false
                isConnected = false
                connectionCounter.incrementAndGet()
                socketListeners.forEach(SocketListener::onDisconnected)
                when {
                    stopReason != null -> stopWithReason(stopReason!!)
                    enabled && code == 4009 -> stopWithReason(SocketStopReason.SESSION_REPLACED)
                    enabled -> scheduleReconnect()
                }
            }
        }

        // Only the HTTP status of a failed handshake picks the path. 401 tries a token refresh,
        // 403 stops with ACCOUNT_UNAVAILABLE, and any other failure retries with backoff.
        override fun onFailure(
            webSocket: WebSocket,
            t: Throwable,
            response: Response?
        ) {
            synchronized(this@WebSocketClient) {
                if (!isCurrentSocket(webSocket)) return
                isConnecting = false
                isConnected = false
                connectionCounter.incrementAndGet()
                socketListeners.forEach(SocketListener::onDisconnected)
                when {
                    stopReason != null -> stopWithReason(stopReason!!)
                    !enabled -> Unit
                    response?.code == 401 -> retryWithRefreshedToken(webSocket)
                    response?.code == 403 -> stopWithReason(SocketStopReason.ACCOUNT_UNAVAILABLE)
                    enabled -> scheduleReconnect()
                }
            }
        }
    }

    val connectStatus: Boolean get() = isConnected

    // Forgets the token rejected under the previous login and any stop reason not yet reported.
    fun resetVerification() = synchronized(this) {
        lastAuthToken = null
        stopReason = null
    }

    /**
     * Bumping the counter makes pending reconnect, refresh and retry jobs drop out. The socket
     * stays active, so its onClosed still fires onDisconnected but sees enabled false and does not
     * reconnect.
     */
    fun disconnect() = synchronized(this) {
        requests.clear()
        lastAuthToken = null
        stopReason = null
        connectionCounter.incrementAndGet()
        enabled = false
        reconnectJob?.cancel()
        appForegroundStateListener = null
        retiringSocket = null
        isConnecting = false
        isConnected = false
        activeSocket?.close(1000, "Do not need connection anymore.")
    }
    
    /**
     * Not synchronized. Only a switch from background to foreground while enabled with a socket
     * acts. If the socket is disconnected it reconnects at once. If it is connected after more
     * than 60 s in the background, it is replaced, so 90 s reconnects and 30 s does nothing.
     */
    var appForegroundState: Boolean
        get() = appInForeground
        set(isForeground) {
            val wasForeground = appInForeground
            appInForeground = isForeground
            appForegroundStateListener?.invoke(isForeground)
            LogUtil.i("WebSocketClient", "appForegroundState: isCurrentSocket=$isForeground")

            if (!isForeground && wasForeground) {
                backgroundedAt = System.currentTimeMillis()
            }

            if (isForeground) {
                val now = System.currentTimeMillis()
                val backgroundDuration = if (backgroundedAt > 0) now - backgroundedAt else 0L

                val action = if (!wasForeground && enabled && activeSocket != null) {
                    if (!isConnected) {
                        ForegroundReconnectAction.RECONNECT_NOW
                    } else if (backgroundDuration > 60000L) {
                        ForegroundReconnectAction.REPLACE_STALE_CONNECTION
                    } else {
                        ForegroundReconnectAction.NONE
                    }
                } else {
                    ForegroundReconnectAction.NONE
                }

                when (action) {
                    ForegroundReconnectAction.RECONNECT_NOW,
                    ForegroundReconnectAction.REPLACE_STALE_CONNECTION -> reconnectNow()
                    ForegroundReconnectAction.NONE -> Unit
                }
                backgroundedAt = 0L
            }
        }

    @Synchronized
    fun connect(): WebSocket {
        okHttpClient = OkHttpClient.Builder()
            .pingInterval(30, TimeUnit.SECONDS)
            .build()

        val request = Request.Builder()
            .url(BASE_URL_WEBSOCKET)
            .header("Authorization", "bearer $socketToken")
            .header("X-EltaTec-Reconnect-Protocol", "1")
            .build()
        requests.clear()
        connectionCounter.incrementAndGet()
        enabled = true
        isConnecting = true

        val socket = okHttpClient!!.newWebSocket(request, webSocketListener)
        activeSocket = socket

        // 关闭调度线程池，不再接受新的任务
        okHttpClient!!.dispatcher.executorService.shutdown()
        return socket
    }

    /**
     * Sent without retry; the result only says whether OkHttp queued the frame.
     */
    fun sendNearbyContactSearch(query: String, latitude: Double?, longitude: Double?): Boolean {
        val event = Event(
            type = "nearby_contact_search",
            payload = NearbyContactSearchRequest(
                command = query,
                latitude = latitude,
                longitude = longitude
            )
        )
        return sendEvent(event.payload, event.type, false)
    }

    fun sendNotifyIntimacyChange(contactUserCode: String, action: String) {
        val event = Event(
            type = "notify_intimacy_change",
            payload = NotifyIntimacyChangeRequest(
                contactUserCode = contactUserCode,
                action = action
            )
        )
        sendEvent(event.payload, event.type, true)
    }

    private fun isCurrentSocket(socket: WebSocket): Boolean {
        // A socket counts only while it is active and not being retired by reconnectNow.
        return activeSocket === socket && retiringSocket !== socket
    }

    /**
     * Runs under the lock from onFailure. Example: token A is rejected and the handler returns B,
     * so B is stored in both fields and connect() runs. If B is then rejected, lastAuthToken
     * equals socketToken and the client stops. A handler exception counts as a temporary outage
     * and leads to backoff, while cancellation is rethrown.
     */
    private fun retryWithRefreshedToken(failedSocket: WebSocket) {
        if (!enabled) return
        val rejectedToken = socketToken
        if (lastAuthToken == rejectedToken) {
            stopWithReason(SocketStopReason.AUTHENTICATION_REJECTED)
            return
        }
        val sourceConnectionId = connectionId
        reconnectJob?.cancel()
        reconnectJob = CoroutineScope(Dispatchers.IO).launch {
            val resolution = try {
                rejectedTokenHandler(rejectedToken)
            } catch (error: CancellationException) {
                throw error
            } catch (error: Exception) {
                AccessTokenResolution(rejectedToken, temporarilyUnavailable = true)
            }
            ensureActive()
            val freshToken = resolution.token
            synchronized(this@WebSocketClient) {
                when {
                    // Gives up if the client was disabled, another connect or disconnect moved the
                    // generation, or the failed socket was replaced while the handler ran.
                    !enabled ||
                        sourceConnectionId != connectionId ||
                        !isCurrentSocket(failedSocket) ->
                        return@synchronized
                    resolution.temporarilyUnavailable ->
                        scheduleReconnect()
                    freshToken.isNullOrBlank() ->
                        stopWithReason(SocketStopReason.AUTHENTICATION_REJECTED)
                    else -> {
                        socketToken = freshToken
                        lastAuthToken = freshToken
                        connect()
                    }
                }
            }
        }
    }

    /**
     * The shift exponent is capped at 20 and the delay at 30 s. Foreground (5 s, threshold 4):
     * attempts 1 to 5 wait 5 s, 6 waits 10 s, 7 waits 20 s, then 30 s. High priority (2 s,
     * threshold 3): 2, 2, 2, 2, 4, 8, 16, 30. In the background every attempt waits 30 s.
     */
    private fun scheduleReconnect() {
        reconnectJob?.cancel()
        reconnectAttempts++

        val (delayMs, delayThreshold, label) = when {
            highPriorityReconnectChecker?.invoke(requests.pending.size) == true -> Triple(2000L, 3, "high-priority")
            appInForeground -> Triple(5000L, 4, "foreground")
            else -> Triple(30000L, 0, "background")
        }

        val baseDelay = if (reconnectAttempts > delayThreshold) {
            val exponent = (reconnectAttempts - delayThreshold - 1).coerceAtMost(20)
            (delayMs * (1L shl exponent)).coerceAtMost(30000L)
        } else {
            delayMs
        }

        LogUtil.i(
            "WebSocketClient",
            "第 ${reconnectAttempts} 次重连（${label}），等待 ${baseDelay / 1000}s"
        )

        val sourceConnectionId = connectionId
        // If the pre-handle throws, another reconnect is scheduled and the attempt count rises
        // further. It connects only if no connect or disconnect happened during the wait.
        reconnectJob = CoroutineScope(Dispatchers.IO).launch {
            try {
                delay(baseDelay)
                reconnectPreHandle(reconnectAttempts)
                ensureActive()
                synchronized(this@WebSocketClient) {
                    if (enabled && connectionId == sourceConnectionId) connect()
                }
            } catch (error: CancellationException) {
                throw error
            } catch (error: Exception) {
                synchronized(this@WebSocketClient) {
                    if (enabled && connectionId == sourceConnectionId) scheduleReconnect()
                }
            }
        }
    }

    /**
     * Each of these getters sends a null payload with retry enabled, so a failed send is tried
     * once more after 3 s.
     */
    fun getChannelList() {
        val event = Event(type = "get_channel_list", payload = null)
        sendEvent(event.payload, event.type, true)
    }

    fun getGuides() {
        sendEvent(null, "get_guides", true)
    }

    fun getUserContactList() {
        val event = Event(type = "get_contact_groups", payload = null)
        sendEvent(event.payload, event.type, true)
    }

    fun getUserGroup() {
        val event = Event(type = "get_user_group", payload = null)
        sendEvent(event.payload, event.type, true)
    }

    fun getUserInfo() {
        val event = Event(type = "get_user_info", payload = null)
        sendEvent(event.payload, event.type, true)
    }

    // 跳过指数退避立即重连
    fun reconnectNow() {
        val retiringSocket = activeSocket
        if (!enabled || retiringSocket == null || this.retiringSocket != null) return
        reconnectJob?.cancel()
        reconnectAttempts = 0
        this.retiringSocket = retiringSocket
        isConnected = false
        LogUtil.i("WebSocketClient", "立即重连")
        reconnectJob = CoroutineScope(Dispatchers.IO).launch {
            try {
                reconnectPreHandle(0)
                ensureActive()
                synchronized(this@WebSocketClient) {
                    if (!enabled || this@WebSocketClient.retiringSocket !== retiringSocket) {
                        return@synchronized
                    }
                    val replacement = connect()
                    this@WebSocketClient.retiringSocket = null
                    if (retiringSocket !== replacement) {
                        retiringSocket.cancel()
                    }
                }
            } catch (error: CancellationException) {
                throw error
            } catch (error: Exception) {
                synchronized(this@WebSocketClient) {
                    if (!enabled || this@WebSocketClient.retiringSocket !== retiringSocket) {
                        return@synchronized
                    }
                    isConnecting = false
                    retiringSocket.cancel()
                    LogUtil.e("WebSocketClient", "立即重连准备失败", error)
                    scheduleReconnect()
                }
            } finally {
                if (this@WebSocketClient.retiringSocket === retiringSocket) {
                    this@WebSocketClient.retiringSocket = null
                }
            }
        }
    }

    /**
     * Sent without retry; a missing request id is replaced with a random UUID.
     */
    fun sendMessage(payload: SendMessageStruct, requestId: String?): Boolean {
        return sendRequest(
            eventType = "send_message",
            retry = false,
            requestId = requestId ?: UUID.randomUUID().toString(),
            payloadObj = payload
        )
    }

    /**
     * Reuses the request id carried by a ContentListRequest payload, otherwise generates one.
     */
    fun sendEvent(payloadObj: Any?, eventType: String, retry: Boolean): Boolean {
        val requestId = (payloadObj as? ContentListRequest)?.requestId ?: UUID.randomUUID().toString()
        return sendRequest(
            eventType = eventType,
            retry = retry,
            requestId = requestId,
            payloadObj = payloadObj
        )
    }

    /**
     * Returns whether OkHttp queued the frame. On failure with retry it tries once more after 3 s,
     * but only on the same generation and socket, and that result is not reported.
     */
    fun sendRawText(text: String, retry: Boolean): Boolean {
        if (!enabled) return false
        val sourceConnectionId = connectionId
        val socket = activeSocket

        val isSuccess = socket?.send(text) ?: false

        if (!isSuccess && retry && socket != null && enabled) {
            CoroutineScope(Dispatchers.IO).launch {
                delay(3000L)
                if (enabled && connectionId == sourceConnectionId && isCurrentSocket(socket)) {
                    socket.send(text)
                }
            }
        }

        return isSuccess
    }

    /**
     * Records the request before sending. Under the requests lock it prunes expired entries and
     * evicts the first key once 512 are held. It keeps a deep copy of only the listed payload keys
     * and stamps the next stream order. latestSequences maps each request key to its newest order
     * within the same 512 bound.
     */
    fun sendRequest(
        eventType: String,
        retry: Boolean,
        requestId: String,
        payloadObj: Any?
    ): Boolean {
        val event = Event(eventType, payloadObj, requestId)
        val payload = WebSocketRequests.gson.toJsonTree(payloadObj)
        val sourceConnectionId = connectionId

        synchronized(requests) {
            requests.pending.entries.removeAll { requests.isExpired(it.value) }
            if (requests.pending.size >= 512) {
                requests.pending.remove(requests.pending.keys.first())
            }
            // 只保留部分字段用于重发
            val retainedPayload = JsonObject()
            if (payload.isJsonObject) {
                for (key in WebSocketRequests.retainedPayloadKeys) {
                    val value = payload.asJsonObject.get(key)
                    if (value != null) {
                        retainedPayload.add(key, value.deepCopy())
                    }
                }
            }
            val request = WebSocketRequests.Request(
                eventType,
                requestId,
                retainedPayload,
                sourceConnectionId,
                requests.clock().toLong(),
                ++requests.streamOrder
            )
            requests.pending[requestId] = request
            if (requests.latestSequences.size >= 512 &&
                !requests.latestSequences.containsKey(request.key)
            ) {
                requests.latestSequences.remove(requests.latestSequences.keys.first())
            }
            requests.latestSequences[request.key] = requests.streamOrder
        }
        val text = Gson().toJson(event)

        val sent = sendRawText(text, retry)
        // A failed send without retry is removed from the table, while one with retry stays
        // pending.
        if (!sent && !retry) {
            requests.remove(requestId)
        }
        return sent
    }

    fun send(type: String, awaitAuthentication: Boolean, requestId: String, data: Any?) =
        sendRequest(type, awaitAuthentication, requestId, data)

    fun send(payloadObj: Any?, eventType: String, retry: Boolean) = sendEvent(payloadObj, eventType, retry)

    fun sendPayload(payloadObj: Any?, eventType: String, retry: Boolean) = sendEvent(payloadObj, eventType, retry)

    fun send(request: PlanetGameViewRequest?) = sendPlanetGameView(request)

    /**
     * Not recorded as a pending request and never retried.
     */
    fun sendPlanetGameView(request: PlanetGameViewRequest?) {
        val text = Gson().toJson(Event("planet_game_view", request))
        sendRawText(text, false)
    }

    /**
     * Clears the stored reason first so each stop is reported once, then disables, cancels any
     * reconnect, and drops pending requests. The socket itself is not closed here.
     */
    private fun stopWithReason(reason: SocketStopReason) {
        stopReason = null
        enabled = false
        reconnectJob?.cancel()
        requests.clear()
        socketListeners.forEach { it.onStopped(reason) }
    }

}
