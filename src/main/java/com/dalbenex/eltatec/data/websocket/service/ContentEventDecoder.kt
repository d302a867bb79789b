package com.dalbenex.eltatec.data.websocket.service

import com.dalbenex.eltatec.data.model.websocket.ContentListResponse

/** Supplies the current session generation of [service]. */
internal fun sessionGenerationProvider(service: UnifiedContentService): () -> Long =
    { service.sessionGeneration }

/** Supplies the current generation of [manager]. */
internal fun onlineGenerationProvider(manager: OnlineModeManager): () -> Long =
    { manager.sessionGeneration }

/**
 * Decodes [message] into a [ContentEvent]; content list replies become
 * [ContentEvent.ListReceived], everything else [ContentEvent.Other].
 */
internal fun contentEventDecoder(message: ReceivedWebSocketMessage): () -> Result<ContentEvent> = {
    try {
        // Runs only when the returned lambda is invoked, and each invocation parses message.text
        // again.
        val decoded = decodeWebSocketEvent(message.text)
        val contentEvent = if (decoded.type == "get_content_list") {
            // A payload that does not fit ContentListResponse throws here.
            ContentEvent.ListReceived(decoded.event<ContentListResponse>())
        } else {
            ContentEvent.Other(decoded)
        }
        Result.success(contentEvent)
    } catch (e: Exception) {
        // Any Exception is returned as a failure rather than thrown.
        Result.failure(e)
    }
}
