package com.dalbenex.eltatec.ui.component.chat

import com.google.gson.Gson
import com.google.gson.annotations.SerializedName

data class ChatVoice(
    @SerializedName("audioUrl") val audioUrl: String? = null,
    @SerializedName("duration") val duration: Double? = null,
    @SerializedName("text") val text: String? = null
) {
    /**
     * Needs a non-blank URL and a positive duration; a missing duration counts as zero.
     */
    val playable: Boolean get() = !audioUrl.isNullOrBlank() && (duration ?: 0.0) > 0.0
    val transcript: String get() = text.orEmpty()

    companion object {
        // Malformed JSON yields null rather than an exception.
        fun fromJson(content: String): ChatVoice? =
            runCatching { Gson().fromJson(content, ChatVoice::class.java) }.getOrNull()
    }
}
