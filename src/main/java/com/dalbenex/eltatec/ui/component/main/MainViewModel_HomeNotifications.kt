/*
 * Extension functions on MainViewModel open content from a home notification, alongside a pure
 * helper that puts a locally built live-event notification in front of a notification list.
 * Opening records a PendingHomeContentOpen, asks unifiedContentService for the content and starts
 * a 20-second timeout. resetHomeNotificationState clears the pending request and the timeout and
 * bumps a generation counter. It runs before each new open, when getContent reports failure and
 * when the timeout fires.
 */
package com.dalbenex.eltatec.ui.component.main

import androidx.lifecycle.viewModelScope
import com.dalbenex.eltatec.EltaTecApplication
import com.dalbenex.eltatec.R
import com.dalbenex.eltatec.data.model.websocket.EventResponse
import com.dalbenex.eltatec.data.model.websocket.HomeNotification
import com.dalbenex.eltatec.data.model.websocket.HomeNotificationEntity
import com.dalbenex.eltatec.data.model.websocket.HomeNotificationTarget
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

fun MainViewModel.resetHomeNotificationState() {
    // Bumped on every reset, so code holding an earlier value can tell that a reset has happened
    // since.
    homeNotificationActionGeneration += 1
    pendingHomeContentOpen = null
    homeContentOpenTimeout?.cancel()
    homeContentOpenTimeout = null
}

fun prependLiveEventNotification(
    items: List<HomeNotification>,
    pendingLiveEvent: EventResponse?
): List<HomeNotification> {
    // A null event, a blank code or a chapter activity adds nothing. For example, eventCode "A1"
    // gives id local_live_event:A1 placed ahead of the items.
    val localLiveEventNotification = pendingLiveEvent
        ?.takeIf { it.eventCode.isNotBlank() && !it.isChapterActivity() }
        ?.let { event ->
            HomeNotification(
                id = "local_live_event:${event.eventCode}",
                kind = "live_event",
                section = "activities",
                target = HomeNotificationTarget(
                    eventCode = event.eventCode
                ),
                entity = HomeNotificationEntity(
                    type = "event",
                    code = event.eventCode,
                    name = event.eventContent
                ),
                updatedAt = event.eventTime,
                actions = listOf("open_live_event")
            )
        }
    return listOfNotNull(localLiveEventNotification) + items
}

fun MainViewModel.openHomeNotificationContent(
    notification: HomeNotification,
    navigateToThread: Boolean
) {
    if (!isHomeVisible()) return
    // Notifications no longer in the current list are ignored, as are ones with no non-blank
    // content code.
    if (homeNotifications.items.value.none { it.id == notification.id }) return
    val contentCode = notification.target.contentCode
        ?.takeIf { it.isNotBlank() }
        ?: return

    resetHomeNotificationState()
    pendingUnifiedContentOpenCode = null
    val openRequest = PendingHomeContentOpen(
        connectionId = EltaTecApplication.webSocketClient.connectionId,
        id = notification.id,
        code = contentCode,
        dismiss = navigateToThread
    )
    pendingHomeContentOpen = openRequest

    // A false result counts as a failed request, so the pending state is cleared at once and a
    // retry message is shown.
    if (!unifiedContentService.getContent(contentCode)) {
        resetHomeNotificationState()
        showFeedback(R.string.network_error_retry)
        return
    }

    // Give up if the requested content has not been opened within the timeout.
    homeContentOpenTimeout = viewModelScope.launch {
        delay(20_000L)
        // This compares against the request captured here, so after a reset or a different request
        // the timeout does nothing.
        if (pendingHomeContentOpen == openRequest) {
            resetHomeNotificationState()
            showFeedback(R.string.network_error_retry)
        }
    }
}
