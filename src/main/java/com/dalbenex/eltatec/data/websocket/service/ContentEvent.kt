/*
 * Models a content event as either a received content list response or any other decoded WebSocket
 * event, whose type Other exposes directly.
 */
package com.dalbenex.eltatec.data.websocket.service

import com.dalbenex.eltatec.data.model.websocket.ContentListResponse

sealed interface ContentEvent {
    data class ListReceived(val response: ContentListResponse) : ContentEvent

    data class Other(val message: DecodedWebSocketEvent) : ContentEvent {
        val type: String get() = message.type
    }
}
