/*
 * Filters content messages to those matching the current socket client and unified content
 * service, then passes each Other event to the handler with its connection id.
 */
package com.dalbenex.eltatec.ui.component.main

import com.dalbenex.eltatec.EltaTecApplication
import com.dalbenex.eltatec.data.websocket.service.ContentEvent
import com.dalbenex.eltatec.data.websocket.service.ContentMessage
import com.dalbenex.eltatec.utils.LogUtil
import java.util.concurrent.CancellationException
import kotlinx.coroutines.flow.FlowCollector

internal class ConnectContentCollector(
    private val handler: WebSocketHandler
) : FlowCollector<ContentMessage> {
    override suspend fun emit(value: ContentMessage) {
        if (!value.matches(
                client = EltaTecApplication.webSocketClient,
                service = handler.mainViewModel.unifiedContentService
            )
        ) {
            return
        }
        // Any event other than ContentEvent.Other is dropped.
        val other = value.event as? ContentEvent.Other ?: return
        try {
            handler.handleSocketEvent(other.message, value.connectionId)
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            LogUtil.e("WebSocketHandler", "Failed to handle socket event: ${other.type}, ${e.message}")
        }
    }
}
