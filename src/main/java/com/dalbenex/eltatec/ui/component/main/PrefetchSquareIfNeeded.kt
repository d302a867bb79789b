/*
 * Sends the square content request at most once per connection, holding squarePrefetchMutex so
 * concurrent callers cannot both pass the prefetchedSquareConnectionId check.
 */
package com.dalbenex.eltatec.ui.component.main

import com.dalbenex.eltatec.EltaTecApplication
import com.dalbenex.eltatec.data.model.websocket.ContentListKey
import kotlinx.coroutines.sync.withLock

internal suspend fun MainViewModel.prefetchSquareIfNeeded(connectionId: Long, session: Long) {
    squarePrefetchMutex.withLock {
        // Returns when the connection or session changed since the caller captured them.
        if (connectionId != EltaTecApplication.webSocketClient.connectionId ||
            session != unifiedContentService.sessionGeneration || !canPrefetchSquare()) return@withLock
        if (prefetchedSquareConnectionId == connectionId) return@withLock
        prefetchedSquareConnectionId = connectionId
        val key = ContentListKey(surface = "square", servingSize = if (squareCupSize) 1 else 0)
        // The connection stays marked even when these checks skip the send.
        if (unifiedContentService.hasRequestInFlight(key) != null || unifiedContentService.store.hasContent(key)) return@withLock
        val source = unifiedContentService.store.packingSources.value[key]
        if (source?.batches?.isNotEmpty() == true) return@withLock
        sendSquareRequest()
    }
}
