/*
 * Request naming a directory, with optional content that defaults to null.
 */
package com.dalbenex.eltatec.data.model.websocket

import java.io.Serializable

data class CreateUserEncyclopediaRequest(
    val directory: String,
    val content: String? = null,
) : Serializable
