/*
 * Every field defaults to 0 or an empty string; coordinates and radius are held as strings.
 */
package com.dalbenex.eltatec.data.model.websocket

import java.io.Serializable

data class EventItemResponse(
    val id: Int = 0,
    val eventCode: String = "",
    val item: String = "",
    val latitude: String = "",
    val longitude: String = "",
    val radius: String = "",
    val visibleTime: Int = 0,
) : Serializable
