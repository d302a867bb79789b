/*
 * Serializable failure record of request type, error type and message, each defaulting to empty.
 */
package com.dalbenex.eltatec.data.model.websocket

import java.io.Serializable

data class RequestFailed(
    val requestType: String = "",
    val errorType: String = "",
    val message: String = ""
): Serializable
