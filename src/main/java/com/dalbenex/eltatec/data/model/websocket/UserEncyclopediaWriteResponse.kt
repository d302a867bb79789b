/*
 * Reply to an encyclopedia write; defaults are success false, an empty message and a null item
 * list.
 */
package com.dalbenex.eltatec.data.model.websocket

import com.dalbenex.eltatec.data.model.UserEncyclopediaItem
import java.io.Serializable

data class UserEncyclopediaWriteResponse(
    val success: Boolean = false,
    val message: String = "",
    val personalEncyclopedia: List<UserEncyclopediaItem>? = null
) : Serializable
