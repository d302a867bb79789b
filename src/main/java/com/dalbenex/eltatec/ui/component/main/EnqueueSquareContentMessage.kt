/*
 * Processes each incoming content message while holding contentMutex, so messages are handled one
 * at a time. matches is checked before any work and again after each wait on squareWorkGate, so a
 * message that stops matching while it waits is dropped. Other events are routed by type to the
 * square or unified handler, and list responses are applied only when they belong to the square
 * surface.
 */
package com.dalbenex.eltatec.ui.component.main

import com.dalbenex.eltatec.EltaTecApplication
import com.dalbenex.eltatec.data.websocket.service.ContentEvent
import com.dalbenex.eltatec.data.websocket.service.ContentMessage
import com.dalbenex.eltatec.utils.LogUtil
import java.util.concurrent.CancellationException
import kotlinx.coroutines.sync.withLock

internal suspend fun MainViewModel.enqueueSquareContentMessage(message: ContentMessage) {
    contentMutex.withLock {
        try {
            val shouldProcess = message.matches(EltaTecApplication.webSocketClient, unifiedContentService)
            if (shouldProcess) {
                when (val event = message.event) {
                    is ContentEvent.Other -> {
                        // The gate wait can suspend for a while, so the match check is repeated
                        // afterwards.
                        squareWorkGate.awaitReady()
                        if (!message.matches(EltaTecApplication.webSocketClient, unifiedContentService)) {
                            return
                        }
                        when (val type = event.type) {
                            "get_content_interact",
                            "get_content_thread",
                            "get_channel_list",
                            "get_content" -> handleSquareEvent(event.message, type)
                            else -> handleUnifiedContentEvent(event.message, type)
                        }
                    }

                    else -> {
                        // Any event that is not Other is cast to ListReceived; a different subtype
                        // would throw here and be logged below.
                        val response = (event as ContentEvent.ListReceived).response
                        // The surface comes from the response itself, or else from the list key
                        // the store resolves; a null key counts as not square.
                        val isSquare = response.surface == "square" ||
                            unifiedContentService.store.resolveListKey(response)?.surface == "square"
                        if (isSquare) {
                            squareWorkGate.awaitIdle()
                            // Only a response the store reports as an append from a pending
                            // request skips the extra wait for readiness.
                            val isFreshPayload = unifiedContentService.store.isAppendFromPendingRequest(response)
                            if (!isFreshPayload) {
                                squareWorkGate.awaitReady()
                            }
                            if (message.matches(EltaTecApplication.webSocketClient, unifiedContentService)) {
                                applySquareContentList(response)
                            }
                        }
                    }
                }
            }
        } catch (exception: CancellationException) {
            // Cancellation is rethrown so it is not swallowed as a processing error.
            throw exception
        } catch (exception: Exception) {
            LogUtil.e("${exception.message}")
        }
    }
}
