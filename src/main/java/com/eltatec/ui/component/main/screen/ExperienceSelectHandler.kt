/*
 * Stores the chosen game, hides the overlay and opens that game's experience detail.
 */
package com.eltatec.ui.component.main.screen

import com.dalbenex.eltatec.data.model.websocket.GameCatalogDetail
import com.dalbenex.eltatec.ui.component.main.MainViewModel
import com.dalbenex.eltatec.ui.component.main.PlanetViewModel
import com.dalbenex.eltatec.ui.component.main.navigation.NavigationDestination

/** Selects an experience game and opens its detail. */
class ExperienceSelectHandler(private val planetViewModel: PlanetViewModel, private val mainViewModel: MainViewModel,) : (GameCatalogDetail) -> Unit {
    override fun invoke(game: GameCatalogDetail) {
        // The game is stored before the navigation call, so it is already set when the detail
        // destination is requested.
        planetViewModel.setExperienceSelectedGame(game)
        mainViewModel.setOverlayVisible(false,)
        mainViewModel.navigate(NavigationDestination.ExperienceDetail(game.gameId, false,),)
    }
}
