/*
 * Keeps resending the viewport request while the store still lists the service's pending request
 * id as pending, stopping once it clears or the planet becomes inactive.
 */
package com.dalbenex.eltatec.ui.component.main

import kotlinx.coroutines.delay
import java.util.UUID

internal suspend fun PlanetViewModel.watchPlanetViewportReply() {
    // Every read of the service's requests happens under its lock, here and in the loop.
    if (!synchronized(contentService) {
            contentService.pendingRequest
                ?.let { contentService.store.hasPendingRequestId(it.requestId) } == true
        }
    ) return
    // Every second, send the queued request or retry the latest one until its reply arrives
    do {
        delay(1_000)
        if (!isPlanetActive) return
        val service = contentService
        synchronized(service) {
            val request = service.latestViewportRequest()
            if (request != null) {
                val replyReceived = service.viewportReplyReceived
                val queued = service.queuedRequest
                // The queued request is taken and cleared in one locked step, so it is sent only
                // once.
                service.queuedRequest = null
                if (queued != null) {
                    service.sendRequest(queued, false)
                } else if (!replyReceived) {
                    // A retry copies the latest request with a fresh random UUID string as its
                    // first field.
                    service.sendRequest(request.copy(UUID.randomUUID().toString()), true)
                }
            }
        }
    } while (synchronized(contentService) {
            contentService.pendingRequest
                ?.let { contentService.store.hasPendingRequestId(it.requestId) } == true
        })
}
