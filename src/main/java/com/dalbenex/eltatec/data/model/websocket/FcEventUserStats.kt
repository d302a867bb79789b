/*
 * Holds one user's position, radii, status and kill count for an event; every field has a default,
 * so an empty instance can be built.
 */
package com.dalbenex.eltatec.data.model.websocket

import java.io.Serializable

data class FcEventUserStats(
    val eventCode: String = "",
    val userCode: String = "",
    val latitude: String = "",
    val longitude: String = "",
    val visibleRadius: String = "",
    val itemVisibleRadius: String = "",
    val itemUseRadius: String = "",
    val userStatus: String = "",
    val killRadius: String = "",
    val killCount: Int = 0
) : Serializable
