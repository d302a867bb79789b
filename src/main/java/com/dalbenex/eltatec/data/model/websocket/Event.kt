/*
 * Envelope tying a type string to a payload; requestId defaults to null.
 */
package com.dalbenex.eltatec.data.model.websocket

import java.io.Serializable

data class Event<T>(
    val type: String,
    val payload: T,
    val requestId: String? = null,
) : Serializable
