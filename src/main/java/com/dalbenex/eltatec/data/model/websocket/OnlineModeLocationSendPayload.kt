/*
 * Outgoing location message; unlike the received form, both fields must be supplied.
 */
package com.dalbenex.eltatec.data.model.websocket

import java.io.Serializable

data class OnlineModeLocationSendPayload(
    val bindingId: String,
    val h3Cell: String
) : Serializable
