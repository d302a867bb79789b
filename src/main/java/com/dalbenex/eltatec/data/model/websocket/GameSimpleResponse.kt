package com.dalbenex.eltatec.data.model.websocket

import java.io.Serializable

/**
 * 响应模型 - 简单布尔响应
 */
data class GameSimpleResponse(
    val ok: Boolean = false,
    val reason: String = ""
) : Serializable
