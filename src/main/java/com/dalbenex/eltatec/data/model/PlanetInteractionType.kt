/*
 * Maps message types 7, 8 and 10 to interaction kinds, each with flags for whether it allows a
 * reply decision or opens referenced content directly.
 */
package com.dalbenex.eltatec.data.model

enum class PlanetInteractionType(val messageType: Int) {
    CHECKIN_ECHO(7),
    ASSEMBLE_CALL_CONFIRMATION(8),
    REPLY_ACKNOWLEDGED(10);

    val supportsReplyDecision: Boolean
        get() = this == CHECKIN_ECHO

    val opensReferencedContentDirectly: Boolean
        get() = this == ASSEMBLE_CALL_CONFIRMATION

    companion object {
        fun fromMessageType(messageType: Int): PlanetInteractionType? {
            // Any unlisted code, such as 9, yields null.
            return entries.firstOrNull { it.messageType == messageType }
        }
    }
}
