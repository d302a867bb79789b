/*
 * Names, by its id, the binding that an unbind request should remove.
 */
package com.dalbenex.eltatec.data.model.websocket

import java.io.Serializable

data class OnlineModeBindingUnbindPayload(
    val bindingId: String,
) : Serializable
