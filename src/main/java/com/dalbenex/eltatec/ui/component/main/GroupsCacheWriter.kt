/*
 * When called with a session, stores a list of user groups in the active business data cache by
 * passing mutateActive the "groups" key and a field setter with index 0.
 */
package com.dalbenex.eltatec.ui.component.main

import com.dalbenex.eltatec.data.local.BusinessCacheFieldSetter
import com.dalbenex.eltatec.data.local.BusinessDataCache
import com.dalbenex.eltatec.data.model.websocket.UserGroupResponse

internal class GroupsCacheWriter(
    private val model: MainViewModel,
    private val list: List<UserGroupResponse>,
) : suspend (BusinessDataCache.Session) -> Unit {
    override suspend fun invoke(
        session: BusinessDataCache.Session,
    ) {
        // The session goes straight through; the writer holds no state beyond the list.
        model.businessDataCache.mutateActive(
            session,
            "groups",
            BusinessCacheFieldSetter(list, 0),
        )
    }
}
