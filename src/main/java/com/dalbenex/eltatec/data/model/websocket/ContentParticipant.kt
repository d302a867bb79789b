/*
 * Participant record whose four fields all default to empty strings.
 */
package com.dalbenex.eltatec.data.model.websocket

import java.io.Serializable

data class ContentParticipant(
    val userCode: String = "",
    val nickname: String = "",
    val avatarImageUrl: String = "",
    val joinTime: String = "",
) : Serializable
