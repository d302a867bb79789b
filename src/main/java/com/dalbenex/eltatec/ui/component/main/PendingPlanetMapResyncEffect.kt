/*
 * Moves a pending resync sequence into mainViewModel for exactly one resyncPlanetMap call. The
 * pending slot is cleared first, and the active one afterwards even on exception or cancellation.
 */
package com.dalbenex.eltatec.ui.component.main

suspend fun applyPendingPlanetMapResync(planetViewModel: PlanetViewModel, mainViewModel: MainViewModel) {
    val pendingPlanetMapResyncSeq = planetViewModel.pendingPlanetMapResyncSeq ?: return
    planetViewModel.pendingPlanetMapResyncSeq = null
    mainViewModel.planetMapResyncSeq = pendingPlanetMapResyncSeq
    try {
        mainViewModel.resyncPlanetMap()
    } finally {
        mainViewModel.planetMapResyncSeq = null
    }
}
