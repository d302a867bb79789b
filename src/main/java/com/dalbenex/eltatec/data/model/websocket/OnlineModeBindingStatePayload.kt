/*
 * Snapshot of binding state: current binding, pending incoming and outgoing requests, and change
 * details.
 */
package com.dalbenex.eltatec.data.model.websocket

import java.io.Serializable

/**
 * Every field has a default, so a partial payload still builds.
 */
data class OnlineModeBindingStatePayload(
    val bindingStatus: String = "",
    val binding: OnlineModeBinding? = null,
    val incomingRequests: List<OnlineModeIncomingRequest> = emptyList(),
    val outgoingRequests: List<OnlineModeOutgoingRequest> = emptyList(),
    val changeReason: String = "",
    val updateTime: String = "",
) : Serializable
