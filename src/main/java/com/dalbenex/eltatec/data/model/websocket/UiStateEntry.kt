/*
 * Pairs a slot key and page code with an untyped, serializable context.
 */
package com.dalbenex.eltatec.data.model.websocket

import java.io.Serializable

/**
 * Context takes any value; when omitted it defaults to an empty map.
 */
data class UiStateEntry(
    val slotKey: String,
    val pageCode: String,
    val context: Any = emptyMap<String, Any>()
) : Serializable
