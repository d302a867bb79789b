/*
 * Waits until an event's end instant, then drops every event whose participation has ended and
 * either refreshes the opened live event's views or clears all its state.
 */
package com.dalbenex.eltatec.ui.component.main

import com.dalbenex.eltatec.data.model.websocket.FcEventUserStats
import kotlinx.coroutines.delay
import java.time.Instant

internal suspend fun PlanetViewModel.scheduleEventExpiry(end: Instant) {
    // An end already in the past still waits 1 ms, since the difference is coerced to at least 1.
    val delayMs = (end.toEpochMilli() - System.currentTimeMillis()).coerceAtLeast(1L)
    delay(delayMs)
    upcomingEvents.removeAll { it.participationEndTime()?.let { ended -> ended <= Instant.now() } == true }
    val liveEvent = upcomingEvents.firstOrNull { it.eventCode == openedLiveEventCode }
    if (liveEvent != null) {
        refreshEventViews()
    } else {
        openedLiveEventCode = null
        eventItems.clear()
        clearEventCaches()
        updateEventUserStats(FcEventUserStats())
        refreshEventViews()
    }
}
