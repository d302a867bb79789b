/*
 * Wraps a game-list reply with its status, reason, request id, scope and markers.
 */
package com.dalbenex.eltatec.data.model.websocket

import java.io.Serializable

data class PlanetGameListResponse(
    val ok: Boolean = false,
    val reason: String = "",
    val requestId: String = "",
    val mapScope: ContentMapScope? = null,
    val items: List<PlanetGameMarker>? = null,
    val environment: String? = null,
) : Serializable
