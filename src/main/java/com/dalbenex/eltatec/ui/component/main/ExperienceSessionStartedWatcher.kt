/*
 * Collects every session-started id from the PlanetViewModel's events and hands each to an
 * ExperienceSessionStartedCollector, suspending until the flow completes or the calling coroutine
 * is cancelled.
 */
package com.dalbenex.eltatec.ui.component.main

internal suspend fun watchExperienceSessionStarted(planetViewModel: PlanetViewModel, mainViewModel: MainViewModel) {
    val pv = planetViewModel
    pv.experienceSessionStartedEvents.collect(
        ExperienceSessionStartedCollector(
            planetViewModel = pv,
            mainViewModel = mainViewModel
        )
    )
}
