/*
 * Wraps a single required deviceInfo string, Serializable through java.io.
 */
package com.dalbenex.eltatec.data.model.websocket

import java.io.Serializable

data class RecordUserAdditionalInfoRequest(
    val deviceInfo: String,
) : Serializable
