package com.dalbenex.eltatec.data.model.websocket

import java.io.Serializable

/**
 * 用户附近交友搜索结果
 */
data class NearbyContactSearchResponse(
    val command: String = "",
    val radiusMeters: Double = 0.0,
    val users: List<NearbyUserSummary> = emptyList(),
    val groups: List<NearbyGroupSummary> = emptyList()
) : Serializable
