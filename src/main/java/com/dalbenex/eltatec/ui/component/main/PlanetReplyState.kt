/*
 * Holds eligible reply codes and one pending code; confirming clears the pending code, and removes
 * it from the eligible set only if the body request completed for that same code.
 */
package com.dalbenex.eltatec.ui.component.main

internal data class PlanetReplyState(
    val eligibleCodes: Set<String> = emptySet(),
    val pendingCode: String? = null
) {
    fun confirmPendingCode(repliedCode: String?, bodyRequestCompleted: Boolean): PlanetReplyState {
        val pending = pendingCode ?: return this
        val remaining = if (!bodyRequestCompleted || repliedCode != pending) {
            eligibleCodes
        } else {
            eligibleCodes - pending
        }
        return copy(eligibleCodes = remaining, pendingCode = null)
    }
}
