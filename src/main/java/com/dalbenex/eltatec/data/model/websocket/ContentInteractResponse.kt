/*
 * Defaults to failure: success is false, the message empty and no ContentInteract payload.
 */
package com.dalbenex.eltatec.data.model.websocket

import java.io.Serializable

data class ContentInteractResponse(
    val success: Boolean = false,
    val message: String = "",
    val interact: ContentInteract? = null
) : Serializable
