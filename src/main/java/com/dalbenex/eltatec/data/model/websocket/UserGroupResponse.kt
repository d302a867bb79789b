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
    var isDisableNotification: Int,
    // The group's live event: its code, likes, time, platform flag and whether it is the user's.
    val likeCount: Int = 0,
    val eventCode: String = "",
    val hmsTime: String = "",
    val eventPlatForm: Int = 0,
    val me: Int = 0,
) : Serializable
