/*
 * Describes one user found by nearby search; each field defaults to empty or zero.
 */
package com.dalbenex.eltatec.data.model.websocket

import java.io.Serializable

data class NearbyUserSummary(
    val id: Int = 0,
    val userCode: String = "",
    val nickname: String = "",
    val avatarImageUrl: String = "",
    val distanceMeters: Double = 0.0
) : Serializable
