/*
 * A titled tag with an optional icon, nesting child tags recursively; an empty subtags list marks
 * a leaf.
 */
package com.dalbenex.eltatec.data.model.websocket

import java.io.Serializable

data class Tag(
    val icon: String = "",
    val title: String,
    val subtags: List<Tag> = emptyList(),
) : Serializable
