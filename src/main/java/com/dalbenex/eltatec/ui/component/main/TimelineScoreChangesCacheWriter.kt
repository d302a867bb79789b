/*
 * When invoked with a session, writes timeline score changes into the active business data cache
 * under the "storylineScoreChanges" key with setter index 4.
 */
package com.dalbenex.eltatec.ui.component.main

import com.dalbenex.eltatec.data.local.BusinessCacheFieldSetter
import com.dalbenex.eltatec.data.local.BusinessDataCache
import com.dalbenex.eltatec.data.model.TimelineScoreChange

internal class TimelineScoreChangesCacheWriter(
    private val model: MainViewModel,
    private val list: List<TimelineScoreChange>,
) : suspend (BusinessDataCache.Session) -> Unit {
    override suspend fun invoke(
        session: BusinessDataCache.Session,
    ) {
        // Key and index travel together; the other writers pair "groups" with 0 and "storyline"
        // with 5.
        model.businessDataCache.mutateActive(
            session,
            "storylineScoreChanges",
            BusinessCacheFieldSetter(list, 4),
        )
    }
}
