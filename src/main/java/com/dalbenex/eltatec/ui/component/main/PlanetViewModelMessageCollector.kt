/*
 * Routes each content message from a flow to the planet view model: waits for the given job, drops
 * messages not matching the current socket client and content service, and dispatches list replies
 * or other experience events.
 */
package com.dalbenex.eltatec.ui.component.main

import com.dalbenex.eltatec.EltaTecApplication
import com.dalbenex.eltatec.data.websocket.service.ContentEvent
import com.dalbenex.eltatec.data.websocket.service.ContentMessage
import com.dalbenex.eltatec.utils.LogUtil
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.FlowCollector
import java.util.concurrent.CancellationException

internal class PlanetViewModelMessageCollector(
    private val job: Job,
    private val model: PlanetViewModel
) : FlowCollector<ContentMessage> {
    override suspend fun emit(value: ContentMessage) {
        // Every message waits for the job to complete before it is handled.
        job.join()
        try {
            if (!value.matches(EltaTecApplication.webSocketClient, model.contentService)) {
                return
            }
            when (val event = value.event) {
                is ContentEvent.ListReceived -> model.applyContentListResponse(event.response)
                is ContentEvent.Other -> model.handleExperienceEvent(
                    event.message,
                    event.type
                )
            }
        } catch (error: CancellationException) {
            // Cancellation is rethrown so the collecting coroutine still stops; other errors are
            // only logged, keeping collection alive.
            throw error
        } catch (error: Exception) {
            LogUtil.e(error.message)
        }
    }
}
