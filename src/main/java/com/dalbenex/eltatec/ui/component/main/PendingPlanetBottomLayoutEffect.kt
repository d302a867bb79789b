/*
 * Consumes a pending bottom layout once: it is cleared from planetViewModel before mainViewModel
 * applies it, so a rerun finds nothing.
 */
package com.dalbenex.eltatec.ui.component.main

suspend fun applyPendingPlanetBottomLayout(planetViewModel: PlanetViewModel, mainViewModel: MainViewModel) {
    val pendingPlanetBottomLayout = planetViewModel.pendingPlanetBottomLayout ?: return
    planetViewModel.pendingPlanetBottomLayout = null
    mainViewModel.applyPlanetBottomLayout(pendingPlanetBottomLayout)
}
