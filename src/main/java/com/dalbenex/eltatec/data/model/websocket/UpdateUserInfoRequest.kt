/*
 * Profile update request; each field defaults to an empty string or an empty list.
 */
package com.dalbenex.eltatec.data.model.websocket

import java.io.Serializable

data class UpdateUserInfoRequest(
    val nickname: String = "",
    val avatarImageUrl: String = "",
    val selfIntro: String = "",
    val userTags: List<Tag> = emptyList()
) : Serializable
