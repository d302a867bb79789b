/*
 * Holds a user's code, nickname and avatar image URL, each defaulting to an empty string.
 */
package com.dalbenex.eltatec.data.model.websocket

import java.io.Serializable

data class TimelineInteractionUser(
    val userCode: String = "",
    val nickname: String = "",
    val avatarImageUrl: String = ""
) : Serializable
