/*
 * When called with a session, writes a list of timelines into the active business data cache using
 * the "storyline" key and setter index 5.
 */
package com.dalbenex.eltatec.ui.component.main

import com.dalbenex.eltatec.data.local.BusinessCacheFieldSetter
import com.dalbenex.eltatec.data.local.BusinessDataCache
import com.dalbenex.eltatec.data.model.websocket.TimelineResponse

internal class TimelinesCacheWriter(
    private val model: MainViewModel,
    private val list: List<TimelineResponse>,
) : suspend (BusinessDataCache.Session) -> Unit {
    override suspend fun invoke(
        session: BusinessDataCache.Session,
    ) {
        // Keeps no state beyond the list and passes the session straight through.
        model.businessDataCache.mutateActive(
            session,
            "storyline",
            BusinessCacheFieldSetter(list, 5),
        )
    }
}
