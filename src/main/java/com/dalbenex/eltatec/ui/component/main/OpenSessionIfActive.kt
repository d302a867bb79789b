/*
 * Opens the destination's game session through openGameSession only while the page is active. When
 * the page is inactive, the function returns without calling it.
 */
package com.dalbenex.eltatec.ui.component.main

import com.dalbenex.eltatec.ui.component.main.navigation.NavigationDestination

internal suspend fun openSessionIfActive(
    pageIsActive: Boolean,
    planetViewModel: PlanetViewModel,
    destination: NavigationDestination.GameSessionDetail,
) {
    if (pageIsActive) {
        openGameSession(planetViewModel, destination.sessionId)
    }
}
