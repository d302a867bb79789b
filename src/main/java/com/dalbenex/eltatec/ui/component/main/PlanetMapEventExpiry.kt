/*
 * After waiting until refreshAt, clears the map's event paging cache and reloads its first page,
 * unless the planet state or day changed meanwhile.
 */
package com.dalbenex.eltatec.ui.component.main

import kotlinx.coroutines.delay
import java.time.Instant
import java.time.LocalDate

internal suspend fun PlanetViewModel.scheduleMapEventExpiryRefresh(
    refreshAt: Instant,
    now: Instant,
    day: LocalDate
) {
    val delayMs = (refreshAt.toEpochMilli() - now.toEpochMilli()).coerceAtLeast(1L)
    delay(delayMs)
    // Any of these changing during the wait, an empty list or a null cursor cancels the reload.
    if (
        !isPlanetActive ||
        planetDisplayMode != PlanetViewModel.PlanetDisplayMode.REGULAR ||
        eventPaging.queryDay != day ||
        selectedMapDate != day ||
        eventPaging.items.isEmpty() ||
        eventPaging.cursor == null
    ) {
        return
    }
    eventPaging.reloadRequested = true
    eventPaging.cache.clear()
    eventPaging.loadFirstPage()
}
