/*
 * Wraps one notification string in a Serializable value class.
 */
package com.dalbenex.eltatec.data.model.websocket

import java.io.Serializable

data class EltatecNotificationResponse(
    val notification: String
) : Serializable
