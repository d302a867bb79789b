package com.dalbenex.eltatec.ui.component.chat

/**
 * Data class, so arrivals with the same flag compare equal.
 */
data class ChatMessageArrival(val wasTypedLive: Boolean)
