/*
 * Serializable request holding a group member's video, audio and notification disable flags.
 */
package com.dalbenex.eltatec.data.model.websocket

import java.io.Serializable

/**
 * userCode defaults to an empty string, not null.
 */
data class UpdateGroupUserStatusRequest(
    val groupCode: String,
    // 用户编码
    val userCode: String = "",
    val isDisableVideo: Int,
    val isDisableAudio: Int,
    val isDisableNotification: Int

): Serializable
