package com.dalbenex.eltatec.ui.component.main

import com.dalbenex.eltatec.ui.component.main.navigation.NavigationDestination
import com.dalbenex.eltatec.ui.component.main.navigation.ViewState
import kotlinx.coroutines.flow.FlowCollector

/**
 * Executes [handleExperienceSessionStarted] first, then navigates:
 * - If the user is on the parent experience detail and this session's game matches, open the session detail there.
 * - Otherwise open the session through the common path.
 */
internal class ExperienceSessionStartedCollector(
    private val planetViewModel: PlanetViewModel,
    private val mainViewModel: MainViewModel
) : FlowCollector<String> {
    override suspend fun emit(value: String) {
        // Runs first on every event, before either navigation branch.
        planetViewModel.handleExperienceSessionStarted(value)
        val destination = (mainViewModel.viewState as? ViewState.Destination)?.destination
        val onExperienceDetail = destination as? NavigationDestination.ExperienceDetail
        // A missing experienceSession compares as null, so the common path is used unless the
        // detail's gameId is also null.
        if (onExperienceDetail != null &&
            onExperienceDetail.gameId == planetViewModel.experienceSession?.gameId
        ) {
            // User is on the parent experience detail and this session belongs to the same game.
            mainViewModel.clearNavigation()
            mainViewModel.setBackLayerVisible(true)
            mainViewModel.setFrontLayerOpen(false)
            mainViewModel.pushDestination(NavigationDestination.GameSessionDetail(value))
        } else {
            // Open using common path
            mainViewModel.openGameSession(value)
        }
    }
}
