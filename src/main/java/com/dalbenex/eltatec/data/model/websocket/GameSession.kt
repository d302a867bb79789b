package com.dalbenex.eltatec.data.model.websocket

import java.io.Serializable

/**
 * 游戏会话
 */
data class GameSession(
    val sessionId: String = "",
    val gameId: String = "",
    val userCode: String = "",
    val purchaseId: String = "",
    val peerUserCode: String = "",
    val bindingId: String = "",
    val teamVersion: Long = 0L,
    val status: String = "",
    val pauseReason: String = "",
    val currentChapterIndex: Int = 0,
    val planetHintStepId: String = "",
    val startTime: String = "",
    val pauseTime: String = "",
    val endTime: String = "",
    val updateTime: String = "",
    val hostProfileId: String = "",
    val settlementPhase: String = "",
    val filledSlots: Int = 0,
    val requiredParticipants: Int = 0,
    val visibleAt: String = "",
    val endTerminalKind: String = "",
    val endTerminalLabel: String = ""
) : Serializable
