/*
 * Updates the ownSquareContent entry of the session's active business cache through a
 * BusinessCacheMapper built from squareId and 0.
 */
package com.dalbenex.eltatec.ui.component.main

import com.dalbenex.eltatec.data.local.BusinessCacheMapper
import com.dalbenex.eltatec.data.local.BusinessCacheSnapshot
import com.dalbenex.eltatec.data.local.BusinessDataCache

internal suspend fun MainViewModel.removeUnifiedContentFromMemory(
    session: BusinessDataCache.Session,
    squareId: Int,
) {
    businessDataCache.mutateActive(
        session,
        "ownSquareContent",
        BusinessCacheMapper(squareId, 0) as (BusinessCacheSnapshot) -> BusinessCacheSnapshot,
    )
}
