/*
 * Turns messages from a WebSocketClient into a Flow of ContentMessage values. A listener on
 * socketListeners sends each raw message into a channelFlow, paired with the generation read when
 * it arrived. Downstream, a message is kept only while its connectionId matches the client's and
 * that captured generation still equals the current one. It is then decoded, and the same check
 * runs again.
 */
package com.dalbenex.eltatec.data.websocket.service

import com.dalbenex.eltatec.utils.LogUtil
import com.dalbenex.eltatec.utils.SocketStopReason
import com.dalbenex.eltatec.utils.WebSocketClient
import java.util.concurrent.CancellationException
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.channels.awaitClose
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.buffer
import kotlinx.coroutines.flow.channelFlow
import kotlinx.coroutines.flow.mapNotNull

fun observeSocketMessages(
    client: WebSocketClient,
    service: UnifiedContentService,
): Flow<ContentMessage> {
    // The lambda reads sessionGeneration on every call, so each check sees the service's current
    // value.
    return observeSocketMessages(client) { service.sessionGeneration }
}

internal fun observeSocketMessages(
    client: WebSocketClient,
    generation: () -> Long,
): Flow<ContentMessage> {
    return channelFlow {
        val listener = object : WebSocketClient.SocketListener {
            override fun onMessage(message: ReceivedWebSocketMessage) {
                // The generation is captured on arrival, so if it changes before processing, the
                // filter below drops the message.
                trySend(message to generation())
            }

            override fun onConnected() {}

            override fun onDisconnected() {}

            override fun onStopped(reason: SocketStopReason) {}
        }
        client.socketListeners.add(listener)
        // Suspends until the collector stops, then unregisters the listener so the client no
        // longer calls it.
        awaitClose { client.socketListeners.remove(listener) }
    }
        // Unlimited, so trySend in the listener never drops a message.
        .buffer(Channel.UNLIMITED)
        .mapNotNull { (message, capturedGeneration) ->
            if (message.connectionId != client.connectionId || capturedGeneration != generation()) {
                return@mapNotNull null
            }
            try {
                val decoded = ContentMessage(
                    connectionId = message.connectionId,
                    sessionGeneration = capturedGeneration,
                    event = message.decode(),
                )
                // Checked again after decode(), so a connection or generation change during
                // decoding still drops the message.
                decoded.takeIf {
                    it.connectionId == client.connectionId &&
                        it.sessionGeneration == generation()
                }
            } catch (cancelled: CancellationException) {
                // Rethrown so that cancelling the collector is not logged and swallowed like a
                // decode failure.
                throw cancelled
            } catch (exception: Exception) {
                // A message that fails to decode is logged and dropped; the flow keeps running.
                LogUtil.safeError("Failed to process content raw message: ${exception.message}")
                null
            }
        }
}
