package com.dalbenex.eltatec.data.model.websocket

import java.io.Serializable

/**
 * 打卡草稿正文；时间使用 [ContentTime]。
 */
data class CheckinDraft(
    val contentTime: ContentTime? = null,
    val userCode: String? = null,
    val textContent: String? = null,
    val h3Cell: String? = null,
    val checkinType: Int = 0,
    val seriesCheckinCode: String? = null,
    val updateTime: String? = null,
) : Serializable
