/*
 * Serializable order record; every field defaults to an empty string or zero, never null.
 */
package com.dalbenex.eltatec.data.model.websocket

import java.io.Serializable

data class GameOrderInfo(
    val orderId: String = "",
    val outTradeNo: String = "",
    val status: String = "",
    val amount: Int = 0,
    val currency: String = "",
    val storeProvider: String = "",
    val gameId: String = ""
) : Serializable
