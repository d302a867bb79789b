/*
 * Request that pairs a content code with an integer plus value.
 */
package com.dalbenex.eltatec.data.model.websocket

import java.io.Serializable

data class ContentPlusRequest(
    val contentCode: String,
    val plus: Int,
) : Serializable
