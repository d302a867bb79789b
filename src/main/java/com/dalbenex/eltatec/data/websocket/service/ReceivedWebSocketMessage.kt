package com.dalbenex.eltatec.data.websocket.service

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

class ReceivedWebSocketMessage(
    val connectionId: Long,
    val text: String
) {
    /**
     * by lazy is synchronized by default, so concurrent decode calls share one result.
     */
    private val decoded: Result<ContentEvent> by lazy { contentEventDecoder(this)() }

    // The text is decoded once; a decoding failure is rethrown to every caller.
    suspend fun decode(): ContentEvent = withContext(Dispatchers.Default) { decoded.getOrThrow() }
}
