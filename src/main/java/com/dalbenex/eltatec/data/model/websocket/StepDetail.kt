package com.dalbenex.eltatec.data.model.websocket

import com.google.gson.JsonElement
import com.google.gson.JsonObject
import java.io.Serializable

/**
 * Every parameter has a default, so a no-argument constructor exists and fields missing from a
 * payload keep these values.
 */
data class StepDetail(
    val stepId: String = "",
    val chapterId: String = "",
    val chapterIndex: Int = 0,
    val chapterTitle: String = "",
    val finishTime: String = "",
    val stepIndex: Int = 0,
    val title: String = "",
    val icon: String = "",
    val stepType: String = "",
    val gameType: String = "",
    val gameConfig: JsonObject? = null,
    val status: String = "",
    val canViewDetail: Boolean = false,
    val mainAction: JsonElement? = null
) : Serializable
