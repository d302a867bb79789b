package com.dalbenex.eltatec.ui.component.main

import kotlinx.coroutines.flow.FlowCollector

internal class PlanetEmptyStateCollector(
    private val model: PlanetViewModel
) : FlowCollector<Number> {
    override suspend fun emit(value: Number) {
        // Zero or negative values are ignored; any positive value wipes every planet list and
        // cache, then asks for them again.
        if (value.toLong() <= 0L) return
        model.checkinFilterKeys = emptySet()
        model.resetEventState()
        model.resetMapState()
        model._checkinListCache.value = emptyMap()
        model._currentDateCheckins.value = emptyList()
        model._squareListCache.value = emptyMap()
        model._currentDateSquares.value = emptyList()
        model.friendPosts.value = emptyList()
        model.ownPlanetPosts.value = emptyList()
        model.ownPlanetDrafts.value = emptyList()
        model.friendDrafts.value = emptyList()
        // Notifications run last, once every list is empty.
        model.notifyOwnPlanetChanged()
        model.notifyCurrentDateChanged()
        // What is still published is asked for again: the map's area and the upcoming events.
        model.refreshMapContent()
        model.requestUpcomingEvents()
    }
}
