package com.dalbenex.eltatec.data.model.websocket

/**
 * Optional navigation targets attached to one home notification band.
 *
 * @param eventCode Event code.
 * @param conversationType Conversation type.
 * @param code Target code.
 * @param contentCode Content code.
 * @param requestId Related request identifier.
 * @param sessionId Session identifier.
 * @param gameId Related game identifier.
 */
data class HomeNotificationTarget(
    val eventCode: String? = null,
    val conversationType: Int? = null,
    val code: String? = null,
    val contentCode: String? = null,
    val requestId: String? = null,
    val sessionId: String? = null,
    val gameId: String? = null,
)
