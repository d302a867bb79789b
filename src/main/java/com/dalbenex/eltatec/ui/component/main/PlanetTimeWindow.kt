/*
 * Tests content times against a window around a center whose start is inclusive and whose end is
 * exclusive. A point must fall inside, while a range needs only to overlap. matchesSeries checks
 * the item's own time only when no series members were fetched, otherwise whether any member's
 * time falls in the window.
 */
package com.dalbenex.eltatec.ui.component.main

import com.dalbenex.eltatec.data.model.websocket.ContentItem
import com.dalbenex.eltatec.data.model.websocket.ContentTime
import java.time.Instant

// Window spans twelve hours on either side of the center.
internal data class PlanetTimeWindow(val center: Instant) {
    val start: Instant get() = center.minusSeconds(43_200L)
    val end: Instant get() = center.plusSeconds(43_200L)

    fun containsTime(time: ContentTime?): Boolean = when (time) {
        is ContentTime.Point -> Instant.ofEpochSecond(time.timestamp).let { !it.isBefore(start) && it.isBefore(end) }
        is ContentTime.Range -> Instant.ofEpochSecond(time.startTime).isBefore(end) && !Instant.ofEpochSecond(time.endTime).isBefore(start)
        null -> false
    }

    fun matchesSeries(time: ContentTime?, seriesMembers: List<ContentItem>): Boolean = seriesMembers.isEmpty().let { noFetchedMembers ->
        noFetchedMembers && containsTime(time) || seriesMembers.any { containsTime(it.contentTime) }
    }
    companion object
}
