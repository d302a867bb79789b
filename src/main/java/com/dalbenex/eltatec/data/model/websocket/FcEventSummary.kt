package com.dalbenex.eltatec.data.model.websocket

import java.io.Serializable

/**
 * 이벤트 요약 항목
 */
data class FcEventSummary(
    val eventCode: String = "",
    val userCode: String = "",
    val round: Int = 0,
    val runDistance: String = "",
    val comment: String = "",
    val killCount: Int = 0
) : Serializable
