/*
 * Holds one reply to a binding request: its id and the decision as a string.
 */
package com.dalbenex.eltatec.data.model.websocket

import java.io.Serializable

data class OnlineModeBindingDecidePayload(
    val requestId: String,
    val decision: String,
) : Serializable
