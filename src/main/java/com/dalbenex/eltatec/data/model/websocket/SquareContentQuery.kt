/*
 * Serializable query in which every field has a default: count is 16, and the others are empty,
 * zero or null.
 */
package com.dalbenex.eltatec.data.model.websocket

import java.io.Serializable

data class SquareContentQuery(
    val channelCode: String = "",
    val sign: Int = 0,
    val status: Int = 0,
    val relationState: String? = null,
    val count: Int = 16,
    val servingSize: Int = 0,
) : Serializable
