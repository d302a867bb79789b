/*
 * Fills the own-planet post and draft lists from the session's cached snapshot, then notifies that
 * own-planet data changed.
 */
package com.dalbenex.eltatec.ui.component.main

import com.dalbenex.eltatec.data.local.BusinessDataCache

internal suspend fun PlanetViewModel.restorePlanetListsFromCache(
    cacheSession: BusinessDataCache.Session
) {
    val snapshot = businessDataCache.loadActiveSnapshot(cacheSession) ?: return
    // Loading suspends, so the session may have been replaced meanwhile; a stale snapshot is then
    // ignored.
    if (!businessDataCache.isCurrentSession(cacheSession)) return
    // Only empty lists are filled, so data already loaded is not overwritten.
    if (ownPlanetPosts.value.isEmpty()) {
        ownPlanetPosts.value = snapshot.ownPlanetPosts
    }
    if (ownPlanetDrafts.value.isEmpty()) {
        ownPlanetDrafts.value = snapshot.ownPlanetDrafts
    }
    notifyOwnPlanetChanged()
}
