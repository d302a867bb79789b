/*
 * Pairs a received location payload with a send time held as milliseconds.
 */
package com.dalbenex.eltatec.data.model.websocket

import java.io.Serializable

data class OnlineModePeerLocationSnapshot(
    val payload: OnlineModeLocationReceivePayload,
    val sentAtMillis: Long
) : Serializable
