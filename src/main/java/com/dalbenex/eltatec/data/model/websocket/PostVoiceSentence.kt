/*
 * Holds one timed text segment; start and end default to 0.0, text to null.
 */
package com.dalbenex.eltatec.data.model.websocket

import java.io.Serializable

data class PostVoiceSentence(
    val start: Double = 0.0, // 起始时间
    val end: Double = 0.0, // 结束时间
    val text: String? = null, // 句子文本
) : Serializable
