/*
 * Groups one owner's cached profile, contacts, groups, guides, storyline and own square and planet
 * content into a single value of read-only properties, plus Long values under updatedAt keyed by
 * string.
 */
package com.dalbenex.eltatec.data.local

import com.dalbenex.eltatec.data.model.TimelineScoreChange
import com.dalbenex.eltatec.data.model.User
import com.dalbenex.eltatec.data.model.websocket.CheckinDetail
import com.dalbenex.eltatec.data.model.websocket.GetGuidesResponse
import com.dalbenex.eltatec.data.model.websocket.PagingSquareResponse
import com.dalbenex.eltatec.data.model.websocket.TimelineResponse
import com.dalbenex.eltatec.data.model.websocket.UserGroupResponse

/**
 * Every property has a default, so BusinessCacheSnapshot() yields schemaVersion 1 with null or
 * empty sections, and copy can replace one section while keeping the rest.
 */
data class BusinessCacheSnapshot(
    val schemaVersion: Int = 1,
    val ownerUserCode: String = "",
    val userProfile: User? = null,
    val contacts: List<User> = emptyList(),
    val groups: List<UserGroupResponse> = emptyList(),
    val guides: GetGuidesResponse? = null,
    val storyline: List<TimelineResponse> = emptyList(),
    val storylineScoreChanges: List<TimelineScoreChange> = emptyList(),
    val ownSquarePosts: List<PagingSquareResponse> = emptyList(),
    val ownSquareDrafts: List<PagingSquareResponse> = emptyList(),
    val ownPlanetPosts: List<CheckinDetail> = emptyList(),
    val ownPlanetDrafts: List<CheckinDetail> = emptyList(),
    val updatedAt: Map<String, Long> = emptyMap()
)
