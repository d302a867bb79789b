/*
 * Writes a check-in list into the session's active business data cache as the ownPlanetPosts
 * field, via a setter built from the list and 1.
 */
package com.dalbenex.eltatec.ui.component.main

import com.dalbenex.eltatec.data.local.BusinessCacheFieldSetter
import com.dalbenex.eltatec.data.local.BusinessDataCache
import com.dalbenex.eltatec.data.model.websocket.CheckinDetail

internal suspend fun PlanetViewModel.cacheOwnPlanetPosts(
    session: BusinessDataCache.Session,
    list: List<CheckinDetail>
) {
    businessDataCache.mutateActive(session, "ownPlanetPosts", BusinessCacheFieldSetter(list, 1))
}
