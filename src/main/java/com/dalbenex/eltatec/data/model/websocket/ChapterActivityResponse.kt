/*
 * Wraps a server reply about a chapter activity, resolving its failure code and event code from
 * nested or top-level fields and deciding whether the reply concerns an activity.
 */
package com.dalbenex.eltatec.data.model.websocket

data class ChapterActivityResponse(
    val ok: Boolean = false,
    val reason: String = "",
    val reasonCode: String = "",
    val detail: GameDetail? = null,
    val activity: ChapterActivity? = null,
    val session: GameSession? = null,
    val sessionId: String = "",
    val eventCode: String = ""
) {
    val failureCode: String get() = reasonCode.ifBlank { reason }

    // Falls back to the response's own event code, even if blank
    val resolvedEventCode: String
        get() = sequenceOf(detail?.activity?.eventCode, activity?.eventCode)
            .firstNotNullOfOrNull { it?.takeIf(String::isNotBlank) }
            ?: eventCode

    /**
     * Example: with no activity and a blank eventCode, a sessionId of agX still gives true; a null
     * session ID never matches.
     */
    val isActivity: Boolean
        get() = activity != null || detail?.activity != null ||
            eventCode.isNotBlank() || listOf(sessionId, session?.sessionId, detail?.session?.sessionId)
                .any { it?.startsWith("ag") == true }
}
