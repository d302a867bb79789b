/*
 * Sealed set of pending operations, where each case holds the id or user code its action targets.
 */
package com.dalbenex.eltatec.data.model.websocket

sealed interface OnlineModePendingOperation {
    data class Initiating(
        val targetUserCode: String
    ) : OnlineModePendingOperation

    /**
     * Also records the decision to apply.
     */
    data class Deciding(
        val requestId: String,
        val decision: OnlineModeBindingDecision
    ) : OnlineModePendingOperation

    data class Unbinding(
        val bindingId: String
    ) : OnlineModePendingOperation
}
