package com.dalbenex.eltatec.ui.component.main

suspend fun applyPendingPlanetMapResync(planetViewModel: PlanetViewModel, mainViewModel: MainViewModel) {
    val pendingPlanetMapResyncSeq = planetViewModel.pendingPlanetMapResyncSeq ?: return
    // The sequence stays set only while resyncPlanetMap runs, then goes back to null.
    mainViewModel.planetMapResyncSeq = pendingPlanetMapResyncSeq
    mainViewModel.resyncPlanetMap()
    mainViewModel.planetMapResyncSeq = null
}
