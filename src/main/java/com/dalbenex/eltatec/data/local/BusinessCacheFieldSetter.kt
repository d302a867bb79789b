package com.dalbenex.eltatec.data.local

import com.dalbenex.eltatec.data.model.TimelineScoreChange
import com.dalbenex.eltatec.data.model.User
import com.dalbenex.eltatec.data.model.websocket.CheckinDetail
import com.dalbenex.eltatec.data.model.websocket.TimelineResponse
import com.dalbenex.eltatec.data.model.websocket.UserGroupResponse

/** (BusinessCacheSnapshot) => BusinessCacheSnapshot — 按 caseIndex 写对应字段 */
class BusinessCacheFieldSetter(
    private val items: List<Any?>,
    private val caseIndex: Int,
) : (BusinessCacheSnapshot) -> BusinessCacheSnapshot {
    /**
     * caseIndex 0–4 picks a field. Any other value, including a negative one, writes
     * storyline. The result is a copy and s is left unchanged. items must hold that field's type.
     */
    @Suppress("UNCHECKED_CAST")
    override fun invoke(s: BusinessCacheSnapshot) = when (caseIndex) {
        0 -> s.copy(groups = items as List<UserGroupResponse>)
        1 -> s.copy(ownPlanetPosts = items as List<CheckinDetail>)
        2 -> s.copy(contacts = items as List<User>)
        3 -> s.copy(ownPlanetDrafts = items as List<CheckinDetail>)
        4 -> s.copy(storylineScoreChanges = items as List<TimelineScoreChange>)
        else -> s.copy(storyline = items as List<TimelineResponse>)
    }
}
