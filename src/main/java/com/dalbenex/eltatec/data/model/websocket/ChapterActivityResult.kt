package com.dalbenex.eltatec.data.model.websocket

import java.io.Serializable

/**
 * Chapter Activity 步骤结果
 */
data class ChapterActivityResult(
    val instanceId: String = "",
    val eventCode: String = "",
    val stepId: String = "",
    val result: String = "",
    val reason: String = "",
    val createdAt: String = ""
) : Serializable
