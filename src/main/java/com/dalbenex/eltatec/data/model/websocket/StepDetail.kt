package com.dalbenex.eltatec.data.model.websocket

import com.google.gson.Gson
import com.google.gson.JsonElement
import com.google.gson.JsonObject
import java.io.Serializable

/**
 * Every parameter has a default, so a no-argument constructor exists and fields missing from a
 * payload keep these values. Gson's JSON trees are not Serializable, so Java serialization writes
 * the step as its JSON text and reads it back through Gson.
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
) : Serializable {
    private fun writeReplace(): Any = Json(Gson().toJson(this))

    private class Json(val json: String) : Serializable {
        private fun readResolve(): Any = Gson().fromJson(json, StepDetail::class.java)
    }
}
