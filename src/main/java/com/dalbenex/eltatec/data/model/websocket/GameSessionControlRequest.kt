package com.dalbenex.eltatec.data.model.websocket

import java.io.Serializable

/**
 * 游戏会话控制请求
 */
data class GameSessionControlRequest(
    val sessionId: String,
    val teamVersion: Long? = null
) : Serializable
