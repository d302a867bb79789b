/*
 * Hands every session-ended id from the PlanetViewModel to a SessionEndedCollector for as long as
 * collection runs.
 */
package com.dalbenex.eltatec.ui.component.main

internal suspend fun watchSessionEnded(planetViewModel: PlanetViewModel, mainViewModel: MainViewModel) {
    val pv = planetViewModel
    pv.experienceSessionEndedEvents.collect(
        SessionEndedCollector(mainViewModel = mainViewModel)
    )
}
