package com.dalbenex.eltatec.ui.component.main

/**
 * A null or blank active id never matches, not even a blank incoming id.
 */
fun isSameSessionId(activeSessionId: String?, incomingSessionId: String): Boolean =
    !activeSessionId.isNullOrBlank() && incomingSessionId == activeSessionId
