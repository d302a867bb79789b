/*
 * Describes one map circle whose coordinates, radius, colours and opacities are all strings; both
 * opacities default to "1", other text to empty.
 */
package com.dalbenex.eltatec.data.model.websocket

import java.io.Serializable

data class MapCircle(
    val id : Int = 0,
    val eventCode: String = "",
    val latitude: String = "",
    val longitude: String = "",
    val radius: String = "",
    val fillColor: String = "",
    val fillOpacity: String  = "1",
    val outlineColor: String = "",
    val outlineOpacity: String = "1"
) : Serializable
