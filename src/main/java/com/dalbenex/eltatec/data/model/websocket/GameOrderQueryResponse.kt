/*
 * Serializable lookup result: ok defaults to false, text fields to empty, and order and purchase
 * to null.
 */
package com.dalbenex.eltatec.data.model.websocket

import java.io.Serializable

data class GameOrderQueryResponse(
    val ok: Boolean = false,
    val reasonCode: String = "",
    val reason: String = "",
    val order: GameOrderInfo? = null,
    val purchase: GameOrderTicket? = null
) : Serializable
