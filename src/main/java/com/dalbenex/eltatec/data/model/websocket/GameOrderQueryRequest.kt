/*
 * Serializable order lookup request; both identifiers are nullable and default to null.
 */
package com.dalbenex.eltatec.data.model.websocket

import java.io.Serializable

data class GameOrderQueryRequest(
    val orderId: String? = null,
    val outTradeNo: String? = null
) : Serializable
