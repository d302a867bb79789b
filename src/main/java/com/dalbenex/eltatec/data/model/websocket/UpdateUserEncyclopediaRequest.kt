/*
 * Request to update the encyclopedia entry with the given id; every other field defaults to null.
 */
package com.dalbenex.eltatec.data.model.websocket

import com.dalbenex.eltatec.data.model.WikiSegment
import java.io.Serializable

data class UpdateUserEncyclopediaRequest(
    val id: Int,
    val directory: String? = null,
    val content: String? = null,
    val sortOrder: Int? = null,
    val segments: List<WikiSegment>? = null
) : Serializable
