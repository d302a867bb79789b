/*
 * Immutable snapshot of online-mode state whose defaults all describe a disconnected, unbound
 * start with no requests or pending operations.
 */
package com.dalbenex.eltatec.data.model.websocket

data class OnlineModeUiState(
    val isConnected: Boolean = false,
    val binding: OnlineModeBinding? = null,
    val incomingRequests: List<OnlineModeIncomingRequest> = emptyList(),
    val outgoingRequests: List<OnlineModeOutgoingRequest> = emptyList(),
    val latestPeerLocation: OnlineModePeerLocationSnapshot? = null,
    val changeReason: String? = null,
    val pendingOperations: Set<OnlineModePendingOperation> = emptySet()
) {
    /**
     * Derived only from binding, independent of isConnected.
     */
    val isBound: Boolean get() = binding != null
}
