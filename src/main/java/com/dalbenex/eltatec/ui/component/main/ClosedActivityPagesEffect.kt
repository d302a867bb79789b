/*
 * Drains event codes queued in planetViewModel.closedActivityPages and drops matching active event
 * pages, refreshing only when a removal actually happened.
 */
package com.dalbenex.eltatec.ui.component.main

import androidx.compose.runtime.snapshotFlow

suspend fun collectClosedActivityPages(planetViewModel: PlanetViewModel, mainViewModel: MainViewModel) {
    snapshotFlow { planetViewModel.closedActivityPages.toList() }.collect { pages ->
        if (pages.isEmpty()) return@collect
        // Clearing the batch changes the list again, so the next emission holds only codes added
        // since; empty ones are skipped above.
        planetViewModel.closedActivityPages.removeAll(pages)
        for (eventCode in pages) {
            if (mainViewModel.activeEventPages.removeAll { it.eventCode == eventCode }) {
                mainViewModel.refreshEventPages()
                mainViewModel.refreshPageLayouts()
            }
        }
    }
}
