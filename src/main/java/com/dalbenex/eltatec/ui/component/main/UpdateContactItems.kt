/*
 * Replaces the contacts in the session's active business cache snapshot with resolvedUsers,
 * keeping every other field through copy.
 */
package com.dalbenex.eltatec.ui.component.main

import com.dalbenex.eltatec.data.local.BusinessDataCache
import com.dalbenex.eltatec.data.model.User

internal suspend fun MainViewModel.updateContactItems(
    session: BusinessDataCache.Session,
    resolvedUsers: List<User>,
) {
    businessDataCache.mutateActive(
        session,
        "contacts",
    ) { current ->
        current.copy(contacts = resolvedUsers)
    }
}
