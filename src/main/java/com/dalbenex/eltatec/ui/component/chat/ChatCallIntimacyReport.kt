package com.dalbenex.eltatec.ui.component.chat

/**
 * One call media action taken with a direct-chat partner.
 */
data class ChatCallIntimacyReport(
    val partnerCode: String,
    val action: String,
)
