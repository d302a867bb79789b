/*
 * Describes one group found by nearby search; each field defaults to empty or zero.
 */
package com.dalbenex.eltatec.data.model.websocket

import java.io.Serializable

data class NearbyGroupSummary(
    val id: Int = 0,
    val groupCode: String = "",
    val ownerUserCode: String = "",
    val groupName: String = "",
    val distanceMeters: Double = 0.0
) : Serializable
