package com.dalbenex.eltatec.data.model.websocket

import java.io.Serializable

/**
 * 章节结束通知
 */
data class ChapterCompletedInfo(
    val chapterId: String = "",
    val chapterIndex: Int = 0,
    val chapterTitle: String = "",
    val needRealtimeLocation: Boolean = false,  // 是否需要实时位置
    val nextAction: String = ""
) : Serializable
