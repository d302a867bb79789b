/*
 * When invoked with a cache session, writes a list of user groups into the active business data
 * cache under the "groups" key. The write is the same one GroupsCacheWriter makes; only the
 * parameter name differs.
 */
package com.dalbenex.eltatec.ui.component.main

import com.dalbenex.eltatec.data.local.BusinessCacheFieldSetter
import com.dalbenex.eltatec.data.local.BusinessDataCache
import com.dalbenex.eltatec.data.model.websocket.UserGroupResponse

internal class GroupUserStatusCacheWriter(
    private val model: MainViewModel,
    private val groupsToCache: List<UserGroupResponse>,
) : suspend (BusinessDataCache.Session) -> Unit {
    override suspend fun invoke(
        session: BusinessDataCache.Session,
    ) {
        // The setter's index selects which cached field it writes
        model.businessDataCache.mutateActive(
            session,
            "groups",
            BusinessCacheFieldSetter(groupsToCache, 0),
        )
    }
}
