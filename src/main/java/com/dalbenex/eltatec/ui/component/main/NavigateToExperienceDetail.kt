/*
 * Decides whether opening an experience detail starts a game detail fetch or reuses what the view
 * model already holds. A destination from the map, or a game missing from the map detail, shop
 * list and purchased list, goes to openPlanetGameDetail. Otherwise, and also when there is no game
 * id, the map detail is reset unless it already has that id.
 */
package com.dalbenex.eltatec.ui.component.main

import androidx.compose.runtime.snapshots.SnapshotStateList

import com.dalbenex.eltatec.data.model.websocket.GameCatalogDetail
import com.dalbenex.eltatec.data.model.websocket.GamePurchaseDetail
import com.dalbenex.eltatec.ui.component.main.navigation.NavigationDestination

internal suspend fun navigateToExperienceDetail(
    experienceDestination: NavigationDestination.ExperienceDetail?,
    planetViewModel: PlanetViewModel,
) {
    val gameId = experienceDestination?.gameId

    if (gameId != null) {
        // True when the game is already known locally, so no detail fetch is needed.
        val gameFetchUnavailable = if (experienceDestination.fromMap) {
            // A map origin forces the fetch even when the game is already known locally.
            false
        } else if (planetViewModel.experienceMapDetail.game?.gameId == gameId) {
            true
        } else if (planetViewModel.experienceShopGames.orEmpty().any { it.gameId == gameId }) {
            true
        } else if (planetViewModel.experiencePurchasedGames.orEmpty().any { it.gameId == gameId }) {
            true
        } else {
            false
        }

        // Returning here skips the reset below, so starting a fetch never clears the map detail.
        if (!gameFetchUnavailable) {
            planetViewModel.openPlanetGameDetail(gameId)
            return
        }
    }

    // Example: game 7 found only in the shop list while the map detail holds game 3 gets a reset
    // and no fetch. A null id always resets.
    if (gameId == null || planetViewModel.experienceMapDetail.gameId != gameId) {
        planetViewModel.experienceMapDetail.reset()
    }
}
