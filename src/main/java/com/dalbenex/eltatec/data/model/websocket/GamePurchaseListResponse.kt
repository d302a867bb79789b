/*
 * Websocket reply listing game purchases, with success flag, reason and nullable items.
 */
package com.dalbenex.eltatec.data.model.websocket

import java.io.Serializable

data class GamePurchaseListResponse(
    val ok: Boolean = false,
    val reason: String = "",
    val items: List<GamePurchaseDetail>? = null
) : Serializable
