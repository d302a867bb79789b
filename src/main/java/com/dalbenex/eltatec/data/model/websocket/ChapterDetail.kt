package com.dalbenex.eltatec.data.model.websocket

import java.io.Serializable

/**
 * 章节详情
 */
data class ChapterDetail(
    val chapterId: String = "",
    val chapterIndex: Int = 0,
    val title: String = "",
    val needRealtimeLocation: Boolean = false,  // 是否需要实时位置
    val steps: List<StepDetail>? = null,
    val status: String = "",
    val finishTime: String = ""
) : Serializable
