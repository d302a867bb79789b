/*
 * Tags a content event with the connection id and session generation current when it was created,
 * so that later it can be checked against the live connection and session.
 */
package com.dalbenex.eltatec.data.websocket.service

import com.dalbenex.eltatec.utils.WebSocketClient

data class ContentMessage(
    val connectionId: Long,
    val sessionGeneration: Long,
    val event: ContentEvent,
) {
    /**
     * Returns true only when the connection id equals the client's and the generation equals the
     * service's; a message stamped under any other connection or generation fails.
     */
    fun matches(client: WebSocketClient, service: UnifiedContentService): Boolean {
        return connectionId == client.connectionId &&
            sessionGeneration == service.sessionGeneration
    }
}
