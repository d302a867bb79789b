package com.dalbenex.eltatec.data.model.websocket

import java.io.Serializable

/**
 * 订单支付成功推送（WebSocket）
 */
data class GamePurchasePaidPush(
    val ok: Boolean = false,
    val orderId: String = "",
    val outTradeNo: String = "",
    val purchase: GameOrderTicket = GameOrderTicket()
) : Serializable
