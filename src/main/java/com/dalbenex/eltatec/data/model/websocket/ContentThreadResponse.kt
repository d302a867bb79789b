/*
 * Reports a success flag, a message and an optional thread, which stays null unless supplied.
 */
package com.dalbenex.eltatec.data.model.websocket

import java.io.Serializable

data class ContentThreadResponse(
    val success: Boolean = false,
    val message: String = "",
    val thread: ContentThread? = null
) : Serializable
