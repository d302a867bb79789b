/*
 * Holds the serializable result of a content edit, with an optional error type and editing state.
 */
package com.dalbenex.eltatec.data.model.websocket

import java.io.Serializable

/**
 * Every field has a default, so an empty instance means failure with a blank message.
 */
data class ContentEditResponse(
    val success: Boolean = false,
    val message: String = "",
    val errorType: String? = null,
    val editing: ContentEditState? = null,
) : Serializable
