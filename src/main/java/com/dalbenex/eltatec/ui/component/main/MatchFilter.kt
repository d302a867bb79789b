/*
 * A predicate that casts its argument to the type its kind expects and compares one code field
 * with filterValue by exact string equality. The kind picks the field: session id, event code,
 * group code, content code, user code or channel code.
 */
package com.dalbenex.eltatec.ui.component.main

import com.dalbenex.eltatec.data.model.PlanetInteractionReminder
import com.dalbenex.eltatec.data.model.PlanetInteractionType
import com.dalbenex.eltatec.data.model.User
import com.dalbenex.eltatec.data.model.websocket.ContentListKey
import com.dalbenex.eltatec.data.model.websocket.EventResponse
import com.dalbenex.eltatec.data.model.websocket.RealtimeActivityItem
import com.dalbenex.eltatec.data.model.websocket.UserGroupResponse
import com.dalbenex.eltatec.ui.component.main.navigation.NavigationDestination

private class MatchFilter(
    private val filterValue: String,
    private val kind: Int,
) : Function1<Any?, Boolean> {

    override fun invoke(p1: Any?): Boolean = when (kind) {
        0 -> {
            val key = p1 as ContentUploadSession.ChunkKey
            key.sessionId == filterValue
        }

        1 -> {
            val destination = p1 as NavigationDestination
            // Only ActivityChapters and ActivitySummary destinations match, by eventCode; any
            // other destination yields false instead of throwing.
            when (destination) {
                is NavigationDestination.ActivityChapters -> destination.eventCode == filterValue
                is NavigationDestination.ActivitySummary -> destination.eventCode == filterValue
                else -> false
            }
        }

        2 -> {
            val response = p1 as UserGroupResponse
            response.groupCode == filterValue
        }

        3 -> {
            val reminder = p1 as PlanetInteractionReminder
            val item = reminder
            // Both the CHECKIN_ECHO type and the content code must match.
            item.type == PlanetInteractionType.CHECKIN_ECHO && item.contentCode == filterValue
        }

        4 -> {
            val destination = p1 as NavigationDestination
            // ContentDetail and Comments destinations match by contentCode; all others yield
            // false.
            when (destination) {
                is NavigationDestination.ContentDetail -> destination.contentCode == filterValue
                is NavigationDestination.Comments -> destination.contentCode == filterValue
                else -> false
            }
        }

        // Kinds 5 to 7 all compare userCode.
        5 , 6, 7 -> {
            val user = p1 as User
            user.userCode == filterValue
        }

        8 -> {
            val key = p1 as ContentListKey
            key.channelCode == filterValue
        }

        9 -> {
            val response = p1 as EventResponse
            response.eventCode == filterValue
        }

        else -> {
            // Any kind outside 0 to 9 falls through to comparing a RealtimeActivityItem's
            // sessionId.
            val item = p1 as RealtimeActivityItem
            item.sessionId == filterValue
        }
    }
}
