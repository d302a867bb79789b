package com.dalbenex.eltatec.data.model.websocket

// 1. 更新圈子
data class UpdateChannelRequest(
    val channelName: String,
    val channelIntro: String?,
    val id: Int? = null
)
