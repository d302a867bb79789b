package com.dalbenex.eltatec.data.model

import com.dalbenex.eltatec.data.model.websocket.PostVoiceSentence

import java.io.Serializable

/**
 * One block of a Wiki topic body: either a run of [text] (type [Text]) or an
 * audio clip at [audioUrl] (type [Audio]).
 */
data class WikiSegment(
    val type: String = Text,
    val text: String = "",
    val audioUrl: String? = null,
    val duration: Double? = null,
    val sentences: List<PostVoiceSentence>? = null,
) : Serializable {
    /**
     * A segment typed [Audio] with a null or blank [audioUrl] is not treated as audio.
     */
    val isAudio: Boolean get() = type == Audio && !audioUrl.isNullOrBlank()

    companion object {
        // Stored values of [type].
        const val Text: String = "text"
        const val Audio: String = "audio"
    }
}
