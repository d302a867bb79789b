/*
 * Pairs a time string with a Long id in one Serializable value.
 */
package com.dalbenex.eltatec.data.model.websocket

import java.io.Serializable

data class ContentCursor(
    val time: String,
    val id: Long
) : Serializable
