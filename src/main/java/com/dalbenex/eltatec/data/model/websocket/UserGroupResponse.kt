package com.dalbenex.eltatec.data.model.websocket

import com.dalbenex.eltatec.data.model.User
import java.io.Serializable

data class UserGroupResponse(
    val id: Int,
    val delFlag: Int,
    val groupCode: String,
    val ownerUserCode: String,
    val groupName: String,
    val groupImageUrl: String,
    val groupIntro: String,
    val users: List<User> = emptyList(),
    val roles: List<String> = emptyList(),
    val subgroups: List<UserGroupResponse> = emptyList(),
    var isDisableAudio: Int,
    var isDisableVideo: Int,
    var isDisableNotification: Int
) : Serializable
