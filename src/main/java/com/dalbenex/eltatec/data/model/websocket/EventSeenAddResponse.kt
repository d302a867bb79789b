package com.dalbenex.eltatec.data.model.websocket

import java.io.Serializable

/**
 * 이벤트 확인 등록 응답 payload
 *
 * resultList 항목:
 * - eventCode
 * - created
 */
data class EventSeenAddResponse(
    val success: Boolean = true,
    val message: String = "",
    val resultList: List<Result>? = null,
    val errorType: String?=  null
) : Serializable {

    /**
     * Must stay Serializable, or serializing a response with a non-empty resultList fails.
     */
    data class Result(
        val eventCode: String = "",
        val created: Boolean = false
    ) : Serializable
}
