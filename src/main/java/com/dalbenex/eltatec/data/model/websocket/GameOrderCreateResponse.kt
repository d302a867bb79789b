package com.dalbenex.eltatec.data.model.websocket

import com.google.gson.JsonObject
import java.io.Serializable

/**
 * 创建游戏订单返回
 */
data class GameOrderCreateResponse(
    val ok: Boolean = false,
    val reasonCode: String = "",
    val reason: String = "",
    val order: GameOrderInfo? = null,
    val payParams: JsonObject? = null
) : Serializable
