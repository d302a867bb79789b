/*
 * Serializable payload holding a single required code string, with no default.
 */
package com.dalbenex.eltatec.data.model.websocket

import java.io.Serializable

data class SearchContactListRequest(
    val code: String
): Serializable
