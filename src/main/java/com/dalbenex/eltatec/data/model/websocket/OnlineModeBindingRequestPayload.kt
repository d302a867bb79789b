/*
 * Carries the user code of the person a new binding request targets.
 */
package com.dalbenex.eltatec.data.model.websocket

import java.io.Serializable

data class OnlineModeBindingRequestPayload(
    val targetUserCode: String,
) : Serializable
