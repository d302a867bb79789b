package com.dalbenex.eltatec.data.model.websocket

import java.io.Serializable

/**
 * 接力打卡参与者项：userCode / nickname / avatarImageUrl / joinTime。
 */
data class CheckinParticipant(
    val userCode: String,
    val nickname: String,
    val avatarImageUrl: String,
    val joinTime: String,
) : Serializable
