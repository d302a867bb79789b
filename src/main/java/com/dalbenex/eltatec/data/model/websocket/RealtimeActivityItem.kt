/*
 * Carries one realtime activity entry; every field defaults to an empty string or 0, so any may be
 * omitted.
 */
package com.dalbenex.eltatec.data.model.websocket

import java.io.Serializable

data class RealtimeActivityItem(
    val type: String = "", // 类型
    val sessionId: String = "", // 关卡游戏会话ID
    val gameId: String = "", // 关卡ID
    val gameName: String = "", // 关卡名称
    val iconUrl: String = "", // 关卡图标URL
    val status: String = "", // 会话状态
    val currentChapterIndex: Int = 0, // 当前章节索引
    val updateTime: String = "", // 活动更新时间
) : Serializable
