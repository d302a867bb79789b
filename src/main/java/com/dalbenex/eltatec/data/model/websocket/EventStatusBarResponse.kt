package com.dalbenex.eltatec.data.model.websocket

import java.io.Serializable

/**
 * 이벤트 상태바 응답
 */
data class EventStatusBarResponse(
    val eventCode: String = "",
    val statusBar: String = ""
) : Serializable
