/*
 * Consumes the pending planet bottom detail at most once by clearing the field before acting. An
 * event code opens activity chapters; otherwise a session listed among the experience activities
 * opens directly; otherwise the planet detail is tried, and a message is shown if it cannot open.
 * Nothing happens when no detail is pending.
 */
package com.dalbenex.eltatec.ui.component.main

import com.dalbenex.eltatec.ui.component.main.navigation.NavigationDestination

internal suspend fun handlePendingPlanetDetail(planetViewModel: PlanetViewModel, mainViewModel: MainViewModel) {
    val p = planetViewModel.pendingPlanetBottomDetail ?: return
    planetViewModel.pendingPlanetBottomDetail = null
    if (p.eventCode.isNotBlank()) {
        mainViewModel.navigateTo(NavigationDestination.ActivityChapters(p.eventCode))
        return
    }
    // Open the session directly only when it is among the current experience activities.
    if (p.sessionId.isNotBlank() &&
        planetViewModel.experienceActivities.any { it.sessionId == p.sessionId }
    ) {
        mainViewModel.openGameSession(p.sessionId)
        return
    }
    if (!mainViewModel.tryOpenPlanetDetail(planetViewModel)) {
        mainViewModel.showMessage(2131952094)
    }
}
