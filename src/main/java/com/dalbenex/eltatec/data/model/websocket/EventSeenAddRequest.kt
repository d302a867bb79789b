package com.dalbenex.eltatec.data.model.websocket

import java.io.Serializable

/**
 * 이벤트 확인 등록 요청 payload
 *
 * - source: 옵션, 기본값 null
 */
data class EventSeenAddRequest(
    val eventCodes: List<String>,
    val source: String? = null
) : Serializable
